/*
 * Supplies the French contraction table that the contraction substituter reads. Each outer key is
 * an article, and its inner map takes the preposition that changes to the fused word, so under
 * "le" the entry "à" gives "au".
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterFr extends SubstituterContractions {
    // { "overall_word": [ ("part_that_changes", "replace_with_string"), ]}
    private static Map<String, Map<String, String>> _contractionsMap;

    static {
        // Filled once when the class loads, and every instance returns this same map from
        // contractionMap.
        _contractionsMap = new HashMap<String, Map<String, String>>();

        // "l'" and "la" do not contract.
        Map<String, String> article = new HashMap<String, String>();
        article.put("à", "au");
        article.put("de", "du");
        _contractionsMap.put("le", article);

        article = new HashMap<String, String>();
        article.put("à", "aux");
        article.put("de", "des");
        _contractionsMap.put("les", article);
    }

    @Override
    public Map<String, Map<String, String>> contractionMap() {
        return _contractionsMap;
    }

}
