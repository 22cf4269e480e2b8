/*
 * German substituter: supplies the article-to-contraction table used by SubstituterContractions,
 * plus a possessive suffix rule. With ort = "das Kino", the message "in {ort}" becomes "ins Kino",
 * because the article is found in the value and "in" maps to "ins" under "das". A possessive adds
 * an apostrophe after a final "s" and adds "s" otherwise.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterDe extends SubstituterContractions {
    // { "overall_word": [ ("part_that_changes", "replace_with_string"), ]}
    private static Map<String, Map<String, String>> _contractionsMap;
    
    // { "last_char": transformation_string }
    private static Map<String, String> _possessiveRulesMap;
    
    static {
        // The outer keys are the articles searched for in the value. The inner keys are the
        // preposition written before the placeholder; "die" contracts only "zu".
        _contractionsMap = new HashMap<String, Map<String, String>>();
        
        Map<String, String> article = new HashMap<String, String>();
        article.put("an", "am");
        article.put("bei", "beim");
        article.put("in", "im");
        article.put("von", "vom");
        article.put("zu", "zum");        
        _contractionsMap.put("der", article);
        
        // Each article gets a fresh inner map; reusing the previous one would merge the tables of
        // two articles.
        article = new HashMap<String, String>();
        article.put("zu", "zur");
        _contractionsMap.put("die", article);
        
        article = new HashMap<String, String>();
        article.put("an", "ans");
        article.put("bei", "beim");
        article.put("in", "ins");
        article.put("von", "vom");
        article.put("zu", "zum");
        _contractionsMap.put("das", article);
        
        article = new HashMap<String, String>();
        article.put("an", "am");
        article.put("bei", "beim");
        article.put("in", "im");
        article.put("von", "vom");
        article.put("zu", "zum");
        _contractionsMap.put("den", article);
        
        
        _possessiveRulesMap =  new HashMap<String, String>();
        _possessiveRulesMap.put("s", "'");
        _possessiveRulesMap.put("other", "s");
    }
    
    
    @Override
    public Map<String, Map<String, String>> contractionMap() {
        // Returns the shared static table itself, not a copy, so a change made through it affects
        // every instance.
        return _contractionsMap;
    }
    
    
    /**
     * Appends possessive character. "another" => "anothers"
     *
     * @param text string that should be possessing
     * @return possessed string
     */
    @Override
    public String makePossessive(String text) {
        // "Hans" becomes "Hans'" and "Anna" becomes "Annas"; the "other" entry is present because
        // the static block puts it there.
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
