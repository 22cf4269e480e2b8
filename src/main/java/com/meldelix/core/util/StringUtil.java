package com.meldelix.core.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * The end of the text an out-of-range index is held to.
     */
    public static enum POSITION {
        RIGHT
    }

    /**
     * Substring that never throws for indexes outside the text: with RIGHT, the end index is held
     * to the text's length and the begin index to the range 0..end.
     *
     * @return the substring, or null for null text
     */
    public static String safeSubstring(String text, int beginIndex, int endIndex, POSITION position) {
        if (text == null) {
            return null;
        }
        // End is held to 0..length, e.g. "hello" with 2 and 99 gives end 5 and "llo".
        int end = Math.max(0, Math.min(endIndex, text.length()));
        // Begin never passes end, so a begin of 9 on "hello" gives "".
        int begin = Math.max(0, Math.min(beginIndex, end));
        return text.substring(begin, end);
    }
}
