package com.meldelix.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto 
{
    /**
     * The key bytes and the data are both encoded as UTF-8, and the raw MAC is returned as Base64
     * without line breaks, so the result fits on one line in a header or query string.
     */
    private static String hash_hmac(String algorithm, String dataToEncrypt, String keyString) 
    		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException 
    {
	    SecretKeySpec signingKey = new SecretKeySpec(keyString.getBytes("UTF-8"), algorithm);
	    Mac mac = Mac.getInstance(algorithm);
	    mac.init(signingKey);
	    byte[] raw = mac.doFinal(dataToEncrypt.getBytes("UTF-8"));
	    return Base64.encodeToString(raw, Base64.NO_WRAP);   
    }
    

    /**
     * Returns a sha1-signed string using the supplied key.
     *
     * @param dataToEncrypt The data string to be signed
     * @param keyString The key used to sign the string
     */
    public static String hash_hmac_sha1(String dataToEncrypt, String keyString) 
    		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException 
   	{
        return hash_hmac("HmacSHA1", dataToEncrypt, keyString);
   	}

    /**
     * Returns a sha256-signed string using the supplied key.
     *
     * @param dataToEncrypt The data string to be signed
     * @param keyString The key used to sign the string
     */
    public static String hash_hmac_sha256(String dataToEncrypt, String keyString) 
    		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException 
	{
        return hash_hmac("HmacSHA256", dataToEncrypt, keyString);
	}

    /**
     * Returns a md5-signed string using the supplied key.
     *
     * @param dataToEncrypt The data string to be signed
     * @param keyString The key used to sign the string
     */
    public static String hash_hmac_shaMD5(String dataToEncrypt, String keyString) 
    		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException 
	{
        // Despite the method name, this computes HmacMD5, not a SHA variant.
        return hash_hmac("HmacMD5", dataToEncrypt, keyString);
	}
}
