/*
 * Signs a message with HMAC-SHA256, using the UTF-8 bytes of both the key and the message, and
 * returns the digest as hex through HashCodeUtils. Every checked exception from the crypto and
 * encoding calls is logged and rethrown as IllegalStateException, so callers get either a
 * signature or an unchecked failure, never null.
 */
package com.meldelix.sdk.economy.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureGenerator {

    private static final String LOG_TAG = "SIGNATURE_GENERATOR";

    public static String generate(String message, String secretKey) {
        try {
            Mac hasher = Mac.getInstance("HmacSHA256");
            // A null key or message throws NullPointerException here, outside the handled
            // exceptions.
            SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes("UTF-8"), hasher.getAlgorithm());
            hasher.init(secret);

            // The HMAC-SHA256 digest is always 32 bytes, whatever the length of the message.
            byte[] hashBytes = hasher.doFinal(message.getBytes("UTF-8"));
            String hash = HashCodeUtils.bytesToHex(hashBytes);

            return hash;
        } catch (NoSuchAlgorithmException e) {
            EconomyLog.e(LOG_TAG, "HMAC SHA-256 is an invalid algorithm", e);
            throw new IllegalStateException("Could not generate signature", e);
        } catch (InvalidKeyException e) {
            EconomyLog.e(LOG_TAG, "Secret key is invalid", e);
            throw new IllegalStateException("Could not generate signature", e);
        } catch (UnsupportedEncodingException e) {
            EconomyLog.e(LOG_TAG, "UTF-8 encoding is unsupported", e);
            throw new IllegalStateException("Could not generate signature", e);
        }
    }
}
