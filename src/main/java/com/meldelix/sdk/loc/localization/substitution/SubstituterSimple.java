package com.meldelix.sdk.loc.localization.substitution;

import java.util.Map;

public class SubstituterSimple {

    /**
     * Returns the text unchanged; language-specific subclasses append a possessive suffix.
     *
     * @param text string that should be possessing
     * @return possessed string
     */
    public String makePossessive(String text) {
        return text;
    }

    /**
     * Returns a substituted message.
     *
     * @param message subsistution message
     * @param subs substitution keys and values
     * @return substituted message
     */
    public String replace(String message, Map<String,String> subs) {
        // Null or empty subs returns the message as is; otherwise a null message throws.
        if (subs == null || subs.size() == 0) {
            return message;
        }

        StringBuilder replacedMessage = new StringBuilder();
        StringBuilder curKey = new StringBuilder();
        boolean keyOpened = false;
        boolean keyClosed = false;

        // We define key as {...}
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            // Braces are never copied to the output. A nested "{" restarts the key but keeps what
            // has been collected so far.
            if (c == '{') {
                keyOpened = true;
                keyClosed = false;
            } else if (c == '}') {
                keyClosed = true;
                keyOpened = false;
                String repl = subs.get(curKey.toString());
                // An unknown key is dropped entirely rather than left as "{key}".
                if (repl != null) {
                    replacedMessage.append(repl);
                }
                curKey = new StringBuilder();
            } else {
                // Text after an unclosed "{" is lost, so "a {b" gives "a ".
                if (keyOpened && !keyClosed) {
                    curKey.append(c);
                } else {
                    replacedMessage.append(c);
                }
            }
        }

        return replacedMessage.toString();
    }
    
}
