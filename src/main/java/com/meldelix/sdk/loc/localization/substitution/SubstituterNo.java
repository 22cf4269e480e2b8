/*
 * Norwegian substituter: keeps the placeholder filling from SubstituterSimple and adds a
 * possessive suffix chosen by the final character.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterNo extends SubstituterSimple {
    
    private static Map<String, String> _possessiveRulesMap;
    
    static {
        _possessiveRulesMap = new HashMap<String, String>();
        
        // A final "s", "x" or "z" takes only an apostrophe, so "Hans" becomes "Hans'" and "Max"
        // becomes "Max'"; anything else gets "s", so "Ola" becomes "Olas".
        _possessiveRulesMap.put("s", "\'");
        _possessiveRulesMap.put("x", "\'");
        _possessiveRulesMap.put("z", "\'");
        
        _possessiveRulesMap.put("other", "s");
    }
    
    @Override
    public String makePossessive(String text) {
        // The lookup is case-sensitive, so "MAX" gets "s"; empty text throws at charAt.
        char lastChar = text.charAt(text.length() - 1);
        
        if (_possessiveRulesMap.containsKey(Character.toString(lastChar))) {
            String transformation = _possessiveRulesMap.get(Character.toString(lastChar));
            text += transformation;
        } else if (_possessiveRulesMap.containsKey("other")) {
            String transformation = _possessiveRulesMap.get("other");
            text += transformation;
        }
        
        return text;
    }
    
}
