package com.meldelix.core.net.request;

import android.net.Uri;

import com.meldelix.core.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * BaseRequest - A wrapper around the Android HttpUrlConnection which
 * encapsulates the various needs of an HTTP Request (GET, PUT, POST, etc).
 * 
 *
 * @param <Response> The response type.
 */
public abstract class BaseRequest<Response> implements Comparable<BaseRequest<Response>> {

    private static final java.lang.String LOG_TAG = "BaseRequest";

    /**
     * Outside the HTTP status range (100-599), so it cannot collide with a real server code.
     */
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;
    /**
     * Likewise outside the HTTP range; requests that read a response after cancel() report it,
     * while cancel() itself reports the current error code.
     */
    public static final int SC_REQUEST_CANCELLED = 900;

    private static final long serialVersionUID = -4396740160093087524L;

    /**
     * Indicates the type of BaseRequest.
     * 
     */
    public static enum Type {
        /**
         * GET type
         */
        GET,

        /**
         * PUT type
         */
        PUT,

        /**
         * POST type
         */
        POST,
        
        /**
         * DELETE type
         */
        DELETE
    }

    /**
     * Determines the priority of the request
     *
     */
    protected boolean mIsImmediate = true;

    /**
     * HTTP Response
     */
    private InputStream mResponse = null;
    
    /**
     * HTTP Connection
     */
    private HttpURLConnection mConnection = null;
    
    /**
     * -1 until execute() reads a status from the server.
     */
    private int mResponseCode = -1;

    /** ErrorCode */
    private int mErrorCode = 0;
    
    /**
     * -1 means unknown, matching HttpURLConnection.getContentLength() when no Content-Length
     * header is sent.
     */
    private int mResponseLength = -1;

    /** HTTP Response Headers */
    private Map<String, List<String>> mResponseHeaders = null;

    /** Priority of Request */
    private Priority mPriority = Priority.Normal;

    /** True if Request is cancelled */
    private boolean mIsCancelled = false;

    /** HTTP method of the request */
    private Type mRequestType = null;

    /**
     * Content-type of BaseRequest
     */
    private String mContentType = null;

    /** Mapping of headers. */
    private Map<String, String> mHeaders = new HashMap<String, String>();

    /** Parameters */
    private Map<String, String> mParams = new HashMap<String, String>();

    /** HTTP Entity Content */
    private byte[] mHttpEntityBytes = null;

    /** True if metered networks can't be used */
    private boolean mIsWifiOnly = false;

    /** Listener which gets called back at specific lifecycle events */
    private ResponseListener<Response> mListener;

    /** Tracking Id */
    private long mTrackingId = -1;

    /** URL **/
    protected String mUrl;

    /**
     * Error message in case error occurs
     */
    private String mErrorMessage;

    /**
     * Pointer to the C++ request
     */
    protected long mRequestPointer = 0;

    /**
     * Base constructor for BaseRequest.
     * 
     * @param url
     *            The request URL.
     * @param requestType
     *            The {@link BaseRequest#Type} (POST, PUT, GET).
     * @param params
     *            The request parameters.
     */
    public BaseRequest(String url, Type requestType, Map<String, String> params) {
        mUrl = url;
        mRequestType = requestType;
        // Requests built without a listener default to non-immediate; subclasses may override
        // after super().
        mIsImmediate = false;
        mListener = null;

        if(null != params) {
        	// The caller's map is kept by reference, so later changes to it affect the query
        	// string of GET requests.
        	mParams = params;
        }
    }

    /**
     * Base constructor for BaseRequest.
     * 
     * @param url
     *            The request URL.
     * @param requestType
     *            The {@link BaseRequest#Type} (POST, PUT, GET).
     */
    public BaseRequest(String url, Type requestType, Map<String, String> params, ResponseListener<Response> listener) {
        mUrl = url;
        mRequestType = requestType;
        mIsImmediate = true;
        mListener = listener;
        
        if(null != params) {
        	mParams = params;
        }
    }

    /**
     * Adds a header to the request.
     * 
     * @param name name of header
     * @param value value of header
     */
    public void addHeader(String name, String value) {
        // Null names or values are dropped with a warning rather than stored, so execute() never
        // sees them from this path.
        if (name == null || value == null) {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        }
        else {
            mHeaders.put(name, value);
        }
    }

    /**
     * Cancel the request
     */
    public void cancel() {
        // Just abort. The response listeners will handle the actual
        // cancellation handler.
        mIsCancelled = true;
        // Runs before the listener is told, so onError sees the request already marked cancelled.
        closeConnection();

        if (mListener != null) {
            // Reports whatever error state exists now; if none was set this is code 0 with a null
            // message, and the body is always null.
            mListener.onError(mErrorCode, mErrorMessage, null);
        }
    }

    /**
     * Closes the connection; currently leaves it open.
     */
    public void closeConnection() {
        // Empty body: the connection is never disconnected, so close() and disconnect() stay the
        // caller's job.
        if (mConnection != null) {
        }
    }

    @Override
    public int compareTo(BaseRequest<Response> other) {
        Priority thisPriority = getPriority();
        Priority otherPriority = other.getPriority();

        // Ordering comes only from Priority's enum order; requests of equal priority compare as 0.
        return thisPriority.compareTo(otherPriority);
    }

    /**
     * Let's requests that WiFi is okay
     */
    public void disableWifiOnly() {
        mIsWifiOnly = false;
    }

    /**
     * Prevents unmetered connection from being used
     */
    public void enableWifiOnly() {
        mIsWifiOnly = true;
    }

    /**
     * Executes the request on the current thread.
     */
    public void execute() {
        if (mUrl == null) {
            Log.e(LOG_TAG, "Attempted to execute request without URL!");
            // Errors are only recorded here; the listener is told later by onPostExecute, which
            // execute() does not call.
            setError(SC_INTERNAL_CLIENT_ERROR, "Attempted to execute request without URL!");
            return;
        }

        // Open the connection
        HttpURLConnection connection = null;
        try {
        	URL url = new URL(mUrl);
        	
	        if (mRequestType == Type.GET) { 
	        	// Append params as query params to the URL
	        	if (mParams != null) {
	        		// Params are only added to GET requests; for PUT, POST and DELETE they are
	        		// ignored.
	        		Uri.Builder builder = Uri.parse(mUrl).buildUpon();
	        		for (String key : mParams.keySet()) {
	        			if (key !=null && mParams.get(key) != null) {
	        				builder.appendQueryParameter(key, mParams.get(key));
	        			}
	        		}
	        		url = new URL(builder.build().toString());
	        	}
	        	
	        	connection = (HttpURLConnection) url.openConnection();
	        	connection.setRequestMethod("GET");
	        }
	        else if (mRequestType == Type.PUT) { 
	        	connection = (HttpURLConnection) url.openConnection();
	        	connection.setRequestMethod("PUT");
	        }
	        else if (mRequestType == Type.POST) {
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setRequestMethod("POST");
	        }
	        else if (mRequestType == Type.DELETE) {
	            connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("DELETE");
                // DELETE turns on output though no body is ever written for it below.
                connection.setDoOutput(true);
	        }
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
			setError(SC_INTERNAL_CLIENT_ERROR, "Client and/or request object invalid");
			return;
		}
        
        // Must verify they created a valid connection
        if (connection == null) {
            // Reached only if mRequestType is null, since every enum value opens a connection.
            setError(SC_INTERNAL_CLIENT_ERROR, "Unable to create HttpUrlConnection!");
            Log.e(LOG_TAG, "Unable to create HttpUrlConnection!");
            return;
        }

        // Add headers from the BaseRequest
        for (String header : mHeaders.keySet()) {
            if (header != null && mHeaders.get(header) != null) {
                connection.addRequestProperty(header, mHeaders.get(header));
            }
        }
        
        // 15000 ms applies to connecting and to each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // JSON is the default; it is set before onPreExecute so mContentType can still replace it.
        connection.setRequestProperty ( "Content-Type", "application/json" );

        // Runs after default headers but before the body is written, so subclasses may still
        // change content type or body here.
        onPreExecute();

        // Set the Content-Type
        if (mContentType != null) {
            connection.setRequestProperty ( "Content-Type", mContentType );
        }

        // If there's an entity, then write it out.
        try {
        	// Only POST and PUT send a body; a body set on GET or DELETE is silently ignored.
        	if (mRequestType == Type.POST || mRequestType == Type.PUT) {
	            if (mHttpEntityBytes != null) { 
	                connection.setDoOutput(true);
	                connection.setRequestProperty ( "Content-Length", String.valueOf(mHttpEntityBytes.length) );
	                // Fixed-length mode must be set before getOutputStream(); the byte count must
	                // match what is written or the write fails.
	                connection.setFixedLengthStreamingMode(mHttpEntityBytes.length);
	                connection.getOutputStream().write(mHttpEntityBytes);
	            }
        	}
		} catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
            return;
		}

        // Try getting the response.
        try {
        	// Connect to the server
			connection.connect();
			
			// Now get the response code and length
			mResponseCode = connection.getResponseCode();
			// -1 when the server sends no Content-Length, for example with chunked encoding.
			mResponseLength = connection.getContentLength();
			mResponseHeaders = connection.getHeaderFields();
			// Stored only once a response is obtained, so readResponse() can tell whether a
			// connection exists.
			mConnection = connection;
			
			// Only 2xx counts as success; a 304 or other 3xx is treated as an error with its
			// status as the error code.
			if (mResponseCode >= 200 && 300 > mResponseCode) {
                mResponse = connection.getInputStream();
			}
			else {
			    // May be null when the server sends no body, which readResponse handles by
			    // returning an empty array.
			    mResponse = connection.getErrorStream();
				setError(mResponseCode, connection.getResponseMessage());
				Log.e(LOG_TAG, connection.getURL().toString() + " | " + connection.getResponseMessage());
			}
		} catch (IOException e) {
			// On I/O failure mResponse stays null and the status may remain -1.
			setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
			Log.e(LOG_TAG, e.getMessage());
		}
    }

    /**
     * Returns the current HTTP Body.
     * 
     * @return byte[] of the body
     */
    public byte[] getBody() {
        return mHttpEntityBytes;
    }

    /**
     * @return The connection used by the request after execute
     *         has been called.
     */
    public HttpURLConnection getConnection() {
        return mConnection;
    }

    protected int getErrorCode() {
        return mErrorCode;
    }

    protected String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Gets a single header's value associated with handlerName.
     * 
     * @param headerName
     *            the name of the header
     * @return the value.
     */
    public String getHeaderValue(String headerName) {
        return mHeaders.get(headerName);
    }

    public ResponseListener<Response> getListener() {
        return mListener;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * @return the priority Priority
     */
    public Priority getPriority() {
        return mPriority;
    }

    protected InputStream getResponse() {
        return mResponse;
    }

    protected int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return HTTP Response Headers
     */
    protected Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }
    
    protected int getResponseLength() {
        return mResponseLength;
    }

    public long getTrackingId() {
        return mTrackingId;
    }

    /**
     * @return True if there was an error during request
     *         execution.
     */
    protected boolean hasErrors() {
        // Any non-zero error code counts, including HTTP statuses stored by setError.
        return mErrorCode != 0;
    }

    /**
     * @return True if a listener is set.
     */
    protected boolean hasListener() {
        return mListener != null;
    }

    /** @return True if request was cancelled */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * @return True if the request has immediate priority for execution.
     * 
     */
    public boolean isImmediate() {
        return mIsImmediate;
    }

    /**
     * @return true if metered networks can't be used
     */
    public boolean isWifiOnly() {
        return mIsWifiOnly;
    }

    /** Callback for after execute */
    public abstract void onPostExecute();

    /** Callback for before execute */
    public void onPreExecute() {
    }

    /**
     * Reads the response input stream from the client and returns its bytes.
     * 
     * @return bytes read from inputstream.
     */
    protected byte[] readResponse() {
        // Never returns null; a missing or unreadable stream yields an empty or partial array.
        byte[] result = new byte[] {};
        final InputStream response = getResponse();
        if (response == null) {
            // This is allowed. There are sometimes valid 304 responses that
            // don't send any data.
            Log.e(LOG_TAG, "Null Response? Length: " + getResponseLength());
            
            if (mConnection != null) {
				Log.e(LOG_TAG, "No Response For URL: " + mConnection.getURL());
			}
        }
        else {
            try {
            	int length = getResponseLength();
            	if (mConnection != null) {
            		// Always re-reads the length from the connection, replacing the stored value.
            		length = mConnection.getContentLength();
            		Log.w(LOG_TAG, "Invalid Response Length For URL: " + mConnection.getURL());
            	}
            	
            	ByteArrayOutputStream outputStream = null;

            	if(length > 0) {
            		// Presizes the buffer to the declared length; otherwise starts at 16384 bytes
            		// (4096 * 4) and grows.
            		outputStream = new ByteArrayOutputStream(length);
            	}
            	else {
            		outputStream = new ByteArrayOutputStream(4096 * 4);
            	}
            	

                int n = 0;
                byte[] buffer = new byte[4096];
                // Reads until end of stream regardless of the declared length.
                while (-1 != (n = response.read(buffer))) {
                    outputStream.write(buffer, 0, n);
                }

                result = outputStream.toByteArray();
                // Closing here means a second call finds the stream exhausted and returns nothing.
                response.close();
                outputStream.close();
            }
            catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Reads the response input stream from the client and returns a string from
     * it.
     * 
     * @return String read from inputstream.
     */
    protected String readStringResponse() {
        String value = "";
        final InputStream response = getResponse();
        if (response == null) {
            Log.e(LOG_TAG, "Null Response?");
            if (mConnection != null) {
				Log.e(LOG_TAG, "No Response For URL: " + mConnection.getURL());
			}
        }
        else {
            BufferedReader rd = null;

            try {
                // Decoded as UTF-8; malformed byte sequences are replaced rather than rejected.
                rd = new BufferedReader(new InputStreamReader(response, "UTF-8"));
                StringBuilder lines = new StringBuilder();
                int c = 0;
                // Stops at the first 0 character as well as at end of stream, so a NUL byte
                // truncates the result.
                while ((c = rd.read()) > 0) {
                    lines.append((char) c);
                }

                value = lines.toString();
                rd.close();
            }
            catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                Log.e(LOG_TAG, e.getMessage());
            } 
        }

        return value;
    }

    /**
     * Removes a header value by name.
     * 
     * @param headerName
     *            the header to be removed.
     */
    public void removeHeaderValue(String headerName) {
        mHeaders.remove(headerName);
    }

    /**
     * Sets the body of the post
     * 
     * @param body
     *            can be string / byte array
     */
    public void setBody(byte[] body) {
        mHttpEntityBytes = body;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * @param headers A mapping of headers.
     */
    protected void setHeaders(Map<String, String> headers) {
        // Replaces the whole map by reference, dropping headers added earlier.
        mHeaders = headers;
    }

    public void setIsImmediate(boolean isImmediate) {
        mIsImmediate = isImmediate;
    }

    public void setListener(ResponseListener<Response> listener) {
        mListener = listener;
    }

    /**
     * Sets the priority of this request.
     * 
     * @param priority the priority Priority
     */
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public void setTrackingId(long trackingId) {
        mTrackingId = trackingId;
    }
}
