/*
 * Supplies the Portuguese contraction table that the contraction substituter reads. Each outer key
 * is a definite article, and its inner map takes the preposition that changes to the fused word,
 * so under "o" the entry "de" gives "do".
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterPt extends SubstituterContractions {
    // { "overall_word": [ ("part_that_changes", "replace_with_string"), ]}
    private static Map<String, Map<String, String>> _contractionsMap;

    static {
        // Built once at class load, and contractionMap hands out this one shared map, not a copy.
        _contractionsMap = new HashMap<String, Map<String, String>>();

        // Covers the masculine singular "o". The blocks after it cover "a", "os" and "as" with the
        // same four prepositions.
        Map<String, String> article = new HashMap<String, String>();
        article.put("a", "ao");
        article.put("de", "do");
        article.put("em", "no");
        article.put("por", "pelo");
        _contractionsMap.put("o", article);

        article = new HashMap<String, String>();
        article.put("a", "à");
        article.put("de", "da");
        article.put("em", "na");
        article.put("por", "pela");
        _contractionsMap.put("a", article);

        article = new HashMap<String, String>();
        article.put("a", "aos");
        article.put("de", "dos");
        article.put("em", "nos");
        article.put("por", "pelos");
        _contractionsMap.put("os", article);

        article = new HashMap<String, String>();
        article.put("a", "às");
        article.put("de", "das");
        article.put("em", "nas");
        article.put("por", "pelas");
        _contractionsMap.put("as", article);
    }

    @Override
    public Map<String, Map<String, String>> contractionMap() {
        return _contractionsMap;
    }

}
