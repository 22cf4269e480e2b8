package com.meldelix.sdk.economy.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe equality for the model classes' equals methods.
 */
public class EqualsUtils {

    /**
     * True when both are null or equal; JSON values are compared by their text.
     */
    public static boolean areEqual(Object first, Object second) {
        // The same reference is equal, and that includes both being null.
        if (first == second) {
            return true;
        }
        // Only one of them is null here, so they differ.
        if (first == null || second == null) {
            return false;
        }
        // JSON values are compared by their serialized text, not by object identity.
        if (first instanceof JSONObject || first instanceof JSONArray) {
            return first.toString().equals(second.toString());
        }
        return first.equals(second);
    }

    public static boolean areEqual(boolean first, boolean second) {
        return first == second;
    }

    public static boolean areEqual(int first, int second) {
        return first == second;
    }

    public static boolean areEqual(long first, long second) {
        return first == second;
    }
}
