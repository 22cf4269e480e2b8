/*
 * Italian substituter: provides the articulated-preposition table for SubstituterContractions.
 * With x = "il libro", "di {x}" becomes "del libro". An elided article joins without a space, so
 * with "l'acqua" the same message becomes "dell'acqua".
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterIt extends SubstituterContractions {
    // { "overall_word": [ ("part_that_changes", "replace_with_string"), ]}
    private static Map<String, Map<String, String>> _contractionsMap;
    
    static {
        // The keys are the seven articles searched for in the value, and every inner map covers
        // the same six prepositions: a, su, con, in, di and da.
        _contractionsMap = new HashMap<String, Map<String, String>>();
        
        Map<String, String> article = new HashMap<String, String>();
        article.put("a", "alle");
        article.put("su", "sulle");
        article.put("con", "colle");
        article.put("in", "nelle");
        article.put("di", "delle");
        article.put("da", "dalle");        
        _contractionsMap.put("le", article);
        
        article = new HashMap<String, String>();
        article.put("a", "allo");
        article.put("su", "sullo");
        article.put("con", "collo");
        article.put("in", "nello");
        article.put("di", "dello");
        article.put("da", "dallo");
        _contractionsMap.put("lo", article);
        
        article = new HashMap<String, String>();
        article.put("a", "al");
        article.put("su", "sul");
        article.put("con", "col");
        article.put("in", "nel");
        article.put("di", "del");
        article.put("da", "dal");
        _contractionsMap.put("il", article);
        
        article = new HashMap<String, String>();
        article.put("a", "agli");
        article.put("su", "sugli");
        article.put("con", "cogli");
        article.put("in", "negli");
        article.put("di", "degli");
        article.put("da", "dagli");
        _contractionsMap.put("gli", article);
        
        article = new HashMap<String, String>();
        // These forms end in an apostrophe, so SubstituterContractions appends the noun without a
        // space. The "l'" key also ends in one, so it is searched for without a trailing space.
        article.put("a", "all\'");
        article.put("su", "sull\'");
        article.put("con", "coll\'");
        article.put("in", "nell\'");
        article.put("di", "dell\'");
        article.put("da", "dall\'");
        _contractionsMap.put("l\'", article);
        
        article = new HashMap<String, String>();
        article.put("a", "ai");
        article.put("su", "sui");
        article.put("con", "coi");
        article.put("in", "nei");
        article.put("di", "dei");
        article.put("da", "dai");
        _contractionsMap.put("i", article);
        
        article = new HashMap<String, String>();
        article.put("a", "alla");
        article.put("su", "sulla");
        article.put("con", "colla");
        article.put("in", "nella");
        article.put("di", "della");
        article.put("da", "dalla");        
        _contractionsMap.put("la", article);
    }

    
    @Override
    public Map<String, Map<String, String>> contractionMap() {
        // Returns the shared static table itself, so edits made through it reach every instance.
        return _contractionsMap;
    }
    
}
