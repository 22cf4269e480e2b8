/*
 * English substituter: keeps the placeholder filling from SubstituterSimple and overrides
 * makePossessive with a rule that depends on the last character.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterEn extends SubstituterSimple {

    private static Map<String, String> _possessiveRulesMap;
    
    static {
        _possessiveRulesMap =  new HashMap<String, String>();
        _possessiveRulesMap.put("s", "'");
        _possessiveRulesMap.put("other", "'s");
    }
        
    /**
     * Appends possessive character. "another" => "another's"
     *
     * @param text string that should be possessing
     * @return possessed string
     */
    @Override
    public String makePossessive(String text) {
        // A final "s" maps to "'", so "James" becomes "James'"; anything else falls to "other" and
        // gets "'s", so "Anna" becomes "Anna's". The lookup is case-sensitive, so "JAMES" becomes
        // "JAMES's", and empty text throws.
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
