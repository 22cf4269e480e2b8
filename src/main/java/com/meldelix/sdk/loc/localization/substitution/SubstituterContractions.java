/*
 * Fills {key} placeholders and, where a value contains an article, first folds the preposition
 * before the placeholder into a contracted word. Subclasses supply contractionMap(), which maps
 * each article to an inner map from preposition to contraction, and replace() reads it for every
 * substitution. For each article found in the lowercased value, the text after it replaces
 * "preposition {key}" together with the contraction. Any {key} left afterwards is filled with the
 * full value.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SubstituterContractions extends SubstituterSimple {
    private static final String TAG = SubstituterContractions.class.getSimpleName();

    /**
     * Returns a map from article to (preposition to contraction); a null return leaves replace()
     * doing only plain placeholder filling.
     */
    public abstract Map<String, Map<String, String>> contractionMap();

    private ArrayList<String> contractions() {
        Map<String, Map<String, String>> docRules = contractionMap();

        if (docRules != null) {
            return new ArrayList<String>(docRules.keySet());
        }

        return null;
    }

    /**
     * An article ending in an apostrophe is searched for as it stands; any other article is
     * searched for with a trailing space, so "der" becomes "der ".
     */
    private String getArticlePrefix(String articleName) {
        if (articleName.endsWith("'")) {
            return articleName;
        }
        return String.format("%s ", articleName);
    }

    /**
     * Returns a substituted message.
     *
     * @param message subsistution message
     * @param subs substitution keys and values
     * @return substituted message
     */
    @Override
    public String replace(String message, Map<String,String> subs) {
        if (message == null || subs == null) {
            return message;
        }

        String replacedMessage = message;
        Map<String, Map<String, String>> docRules = contractionMap();
        
        for (String key : subs.keySet()) {
            String keyValue = subs.get(key);
            if (keyValue == null) {
                continue;
            }

            ArrayList<String> docRuleKeys = contractions();
            
            if (docRuleKeys != null) {
                for (String docRuleKey : docRuleKeys) {

                    String articlePrefix = getArticlePrefix(docRuleKey);
                    // The search runs on the lowercased value, so "Der Bahnhof" matches "der ";
                    // the remainder is cut from the original value and keeps its case.
                    int articleLocation = keyValue.toLowerCase().indexOf(articlePrefix);
                    
                    if (articleLocation > -1) {
                        // For "der Bahnhof" with the prefix "der ", this yields "Bahnhof".
                        String keyValueNoArticle = keyValue.substring(articleLocation + articlePrefix.length(), keyValue.length()).trim();

                        Map<String, String> docRuleData = docRules.get(docRuleKey);

                        if (docRuleData == null) {
                            continue;
                        }
                        
                        for (String docRuleDataKey : docRuleData.keySet()) {
                            
                            String docRuleDataKeyValue = docRuleData.get(docRuleDataKey);
                            
                            if (docRuleDataKeyValue == null) {
                                continue;
                            }
                            
                            String docRuleReplacement = docRuleDataKeyValue;
                            
                            // A contraction ending in an apostrophe is joined to the noun
                            // directly, while any other contraction gets a space before the noun.
                            if (docRuleDataKeyValue.charAt(docRuleDataKeyValue.length() - 1) == '\'') {
                                //don't add a space
                                docRuleReplacement = String.format("%s%s", docRuleDataKeyValue, keyValueNoArticle);
                            } else {
                                //need to add a space
                                docRuleReplacement = String.format("%s %s", docRuleDataKeyValue, keyValueNoArticle);
                            }
                            
                            String oldTerm = String.format("%s {%s}", docRuleDataKey, key);
                            // The lookbehind stops the match when a letter or digit comes just
                            // before the preposition, so "kazu {x}" is left alone; quote and
                            // quoteReplacement keep braces, $ and backslashes literal.
                            replacedMessage = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(oldTerm))
                                    .matcher(replacedMessage)
                                    .replaceAll(Matcher.quoteReplacement(docRuleReplacement));
                        }
                    }
                }
            }

            // Whatever {key} is still present, because no article or preposition matched, gets the
            // full value, article included.
            String oldTerm = String.format("{%s}", key);
            String docRuleReplacement = keyValue;
            replacedMessage = replacedMessage.replace(oldTerm, docRuleReplacement);
        }

        return replacedMessage;
    }
}
