package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple HTTP Response; a failed request is represented by a status code of -1 and the error message
 * 
 */
public class SimpleHttpResponse {
    private static final String LOG_TAG = SimpleHttpResponse.class.getSimpleName();

    private final byte[] mBody;
    private final int mStatusCode;
    private final String mStatusMessage;

    public SimpleHttpResponse(int statusCode, String message, byte[] body) {
        mStatusCode = statusCode;
        mStatusMessage = message;
        mBody = body;
    }

    public SimpleHttpResponse(Exception e) {
        // The message may be null for exceptions without one, giving status -1 with a null
        // message.
        this(e.getMessage());
    }

    public SimpleHttpResponse(String message) {
        this(-1, message, null);
    }

    protected static InputStream getResponseInputStream(URLConnection connection) throws IOException {
        InputStream inputStream = null;

        String contentEncoding = connection.getHeaderField("Content-Encoding");
        // Header match ignores case; any other or missing encoding is read as raw bytes.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            inputStream = new GZIPInputStream(connection.getInputStream());
        }
        else {
            inputStream = connection.getInputStream();
        }

        return inputStream;
    }

    public static byte[] readBody(URLConnection urlConnection) throws IOException {
        byte[] inputBytes = null;

        // Bodies are read fully into memory, so very large responses cost their full size in the
        // heap.
        InputStream inputStream = new BufferedInputStream(getResponseInputStream(urlConnection));

        try {
            inputBytes = readInputStream(inputStream);
        }
        finally {
            inputStream.close();
        }

        return inputBytes;
    }

    /**
     * Return urlConnection.getResponseCode. Never throw IOException, return 401 on error
     * 
     * @param urlConnection
     * @return result of urlConnection.getResponseCode call, returns 401 on exception
     */
    public static int readCode(HttpURLConnection urlConnection) {
        int responseCode;

        try {
            responseCode = urlConnection.getResponseCode();
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
            // An IOException here is reported as status 401 rather than -1, so callers cannot tell
            // it from a real 401 reply.
            responseCode = 401;
        }

        return responseCode;
    }

    protected static byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        int count;

        // Reads until end of stream (-1); a read of 0 bytes just loops again.
        while ((count = inputStream.read(bytes)) >= 0) {
            byteArrayOutputStream.write(bytes, 0, count);
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Return urlConnection.getResponseMessage Never throw IOException, return null on error
     * 
     * @param urlConnection
     * @return urlConnection.getResponseMessage(), returns null on exception
     */
    public static String readMessage(HttpURLConnection urlConnection) {
        String responseMessage;

        try {
            responseMessage = urlConnection.getResponseMessage();
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
            responseMessage = null;
        }

        return responseMessage;
    }

    /**
     * Read the response within an url connection.
     * 
     * @param urlConnection
     * @return response from the server
     * @throws IOException
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException {
        int responseCode = readCode(urlConnection);
        String responseMessage = readMessage(urlConnection);
        // Code and message are read first, so their errors are absorbed; a body read failure, e.g.
        // on an error status where getInputStream throws, propagates as IOException to the caller.
        byte[] responseBody = readBody(urlConnection);

        SimpleHttpResponse simpleHttpResponse = new SimpleHttpResponse(responseCode, responseMessage, responseBody);

        return simpleHttpResponse;
    }

    public byte[] getBody() {
        return mBody;
    }

    /**
     * Helper method to return the bytes as a JSONObject. If the body is not valid JSON
     * an exception is thrown.
     * 
     * @param charSetName
     * @return body as a JSONObject, null if there is no body
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public JSONObject getBodyAsJSONObject(String charSetName) throws UnsupportedEncodingException, JSONException {
        JSONObject jsonObject = null;
        String bodyString = getBodyAsString(charSetName);

        if (bodyString != null) {
            // Throws JSONException if the body is not a JSON object; an empty body also fails to
            // parse.
            jsonObject = new JSONObject(bodyString);
        }

        return jsonObject;
    }

    public String getBodyAsString() {
        String s;

        if (mBody == null) {
            s = null;
        }
        else {
            // Uses the platform default charset; pass a charset name to decode explicitly.
            s = new String(mBody);
        }

        return s;
    }

    /**
     * Return the body as a string using the supplied charset name.
     * 
     * @param charsetName
     * @return body as a string using charsetName, null if there was no body to be had (else throw exception)
     * @throws UnsupportedEncodingException
     */
    public String getBodyAsString(String charsetName) throws UnsupportedEncodingException {
        String s;

        if (mBody == null) {
            s = null;
        }
        else {
            s = new String(mBody, charsetName);
        }

        return s;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
