/*
 * Danish substituter: keeps the placeholder filling from SubstituterSimple and adds a possessive
 * that appends an apostrophe after a final "s" and "s" after anything else.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterDa extends SubstituterSimple {
    
    private static Map<String, String> _possessiveRulesMap;
    
    static {
        _possessiveRulesMap = new HashMap<String, String>();
        _possessiveRulesMap.put("s", "'");
        _possessiveRulesMap.put("other", "s");
    }
    
    @Override
    public String makePossessive(String text) {
        // The lookup is case-sensitive on the last character: "Hans" becomes "Hans'" but "HANS"
        // becomes "HANSs". Empty text throws at charAt.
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
