package com.meldelix.sdk.economy.util;

import java.util.Locale;

/**
 * Helpers for the model classes' hashCode methods, and hex text of byte arrays.
 */
public class HashCodeUtils {
    private static final int PRIME = 37;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Folds the object's hash into the seed; a null object adds 0.
     */
    public static int hash(int seed, Object object) {
        // Worked example: hash(1, "a") gives 37 * 1 + 97 = 134. Overflow wraps silently, which is
        // harmless for a hash.
        return PRIME * seed + (object == null ? 0 : object.hashCode());
    }

    /**
     * Folds the lower-cased text's hash into the seed, for values that equals compares ignoring
     * case; a null text adds 0.
     */
    public static int hashIgnoreCase(int seed, String text) {
        // Locale.ROOT keeps the lower-casing independent of the device locale, so equal values
        // hash alike everywhere.
        return hash(seed, text == null ? null : text.toLowerCase(Locale.ROOT));
    }

    public static int hash(int seed, int value) {
        return PRIME * seed + value;
    }

    /**
     * Returns the bytes as lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and is written "ff".
            int value = bytes[i] & 0xff;
            hex[i * 2] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(hex);
    }
}
