package com.meldelix.sdk.patch.util;

/**
 * Reads numbers stored in byte strings.
 */
public class ByteUtil {

    /**
     * Reads len bytes at offset as an unsigned big-endian number, e.g. {0x01, 0x00} gives 256.
     */
    public static long getLongFromBytes(byte[] bytes, int offset, int len) {
        long value = 0;
        // Each byte shifts the earlier ones up 8 bits. With len over 8, the leading bytes fall off
        // the long.
        for (int i = offset; i < offset + len; i++) {
            // & 0xFF keeps bytes above 0x7F from sign-extending into a negative value.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
