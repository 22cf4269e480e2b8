/*
 * Fills {key} placeholders for Spanish. For a value starting with "el ", it first rewrites "de
 * {key}" to "del …" and "a {key}" to "al …", dropping the article.
 */
package com.meldelix.sdk.loc.localization.substitution;

import java.util.Map;

public class SubstituterEs extends SubstituterSimple {
    @Override
    public String replace(String message, Map<String,String> subs) {
        // A null or empty subs returns the message unchanged; a null value in subs throws at
        // startsWith.
        if (subs == null || subs.size() == 0) {
            return message;
        }
        String replacedMessage = message;
        String oldTerm, rep1;
        for (String key : subs.keySet()) {
            String keyVal = subs.get(key);
            if (keyVal.startsWith("el ")) {
                // This is a hack - getting rid of articles, and combining contractions de + el => del, a + el => al.
                String noArticle = keyVal.substring(3, keyVal.length());
                oldTerm = String.format("de {%s}", key);
                // The start of the message is handled separately because the later replace needs a
                // leading space. For example, "de {x} y de {x}" with x = "el mar" gives "del mar y
                // del mar".
                if ((rep1 = replacedMessage.startsWith(oldTerm) ? "del " + noArticle + replacedMessage.substring(oldTerm.length()) : replacedMessage).length() > 0) {
                    replacedMessage = rep1.replace(String.format(" de {%s}", key), String.format(" del %s", noArticle));
                }
                oldTerm = String.format("a {%s}", key);
                if ((rep1 = replacedMessage.startsWith(oldTerm) ? "al " + noArticle + replacedMessage.substring(oldTerm.length()) : replacedMessage).length() > 0)
                    replacedMessage = rep1.replace(String.format(" a {%s}", key), String.format(" al %s", noArticle));
            }
            replacedMessage=replacedMessage.replace(String.format("{%s}", key), keyVal);
        }
        return replacedMessage;
    }

}
