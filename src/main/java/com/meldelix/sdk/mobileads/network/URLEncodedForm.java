package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Utility wrapper for URL encoded forms.
 * 
 */
public class URLEncodedForm {
    private static final String DEFAULT_CHAR_SET = "UTF-8";

    private final String mCharsetName;
    private final StringBuilder mStringBuilder;

    public URLEncodedForm() {
        this(DEFAULT_CHAR_SET);
    }

    public URLEncodedForm(String charsetName) {
        mStringBuilder = new StringBuilder();
        mCharsetName = charsetName;
    }

    /**
     * Append a single key/value to the FORM
     * 
     * @param key
     * @param value
     */
    public void append(String key, String value) throws UnsupportedEncodingException {
        // Encoding always uses UTF-8, whatever charset the form was built with; mCharsetName only
        // affects getBytes.
        key = URLEncoder.encode(key, DEFAULT_CHAR_SET);
        value = URLEncoder.encode(value, DEFAULT_CHAR_SET);

        appendEncodedPair(key, value);
    }

    /**
     * Append a URLEncoded Key and Value to the URLEncodedForm
     * 
     * Example, this mechanism can be used to do hierarchical structures: form.appendEncodedKey("test[code]", "99");
     * form.appendEncodedKey("test[name]", "01");
     * 
     * @param key
     * @param value
     */
    public void appendEncodedKey(String key, String value) throws UnsupportedEncodingException {
        // The key is appended as given, so callers must pre-encode any reserved characters; only
        // the value is encoded here.
        value = URLEncoder.encode(value, DEFAULT_CHAR_SET);
        appendEncodedPair(key, value);
    }

    /**
     * Append an already encoded key/value pair to the URL Encoded Form
     * 
     * @param key
     * @param value
     */
    public void appendEncodedPair(String key, String value) {
        // Pairs are joined with '&', e.g. appending ("a","1") then ("b","x y") yields "a=1&b=x+y".
        // Duplicate keys are kept, not merged.
        if (mStringBuilder.length() > 0) {
            mStringBuilder.append('&');
        }

        mStringBuilder.append(key);
        mStringBuilder.append('=');
        mStringBuilder.append(value);
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        // Throws UnsupportedEncodingException if the charset given to the constructor is unknown.
        return toString().getBytes(mCharsetName);
    }

    public String toString() {
        return mStringBuilder.toString();
    }
}
