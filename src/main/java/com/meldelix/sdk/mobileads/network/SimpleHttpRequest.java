/*
 * Describes one HTTP request (URL, method, optional body and content type, timeouts) and runs it
 * once over HttpURLConnection. It runs either synchronously or on an Executor, which wraps
 * executeSynchronously in an AsyncExecutionBlock bound to a completion block. executeSynchronously
 * claims the request under the object lock, so a second run yields an "AlreadyStarted" response.
 * cancel sets a flag that is checked between opening, connecting, writing and reading. Failures
 * never escape as exceptions; they become SimpleHttpResponse objects carrying a message, and any
 * opened connection is disconnected on every path.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Makes simple HTTP requests, similar to XHR
 * 
 */
public class SimpleHttpRequest {
    private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();
    /**
     * Defaults are 10,000 ms to connect and 30,000 ms to read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;

    private byte[] mBody;
    private String mContentType;
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    /**
     * Nothing clears this flag, so once it is set every later run returns the Cancelled response.
     */
    private boolean mIsCancelled = false;
    /**
     * This flag is never reset, so each instance performs at most one network request.
     */
    private boolean mIsStarted = false;
    private String mMethod;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;
    private String mURL;

    /**
     * Allowed HTTP methods
     */
    public interface HttpMethod {
        String DELETE = "DELETE";
        String GET = "GET";
        String POST = "POST";
        String PUT = "PUT";
    }

    public SimpleHttpRequest(String url, String method) {
        this(url, method, null, null);
    }

    public SimpleHttpRequest(String url, String method, byte[] body, String contentType) {
        mURL = url;
        mMethod = method;
        mBody = body;
        mContentType = contentType;
    }

    protected static SimpleHttpResponse createCancelledResponse() {
        // Through the String constructor, this gives status code -1, message "Cancelled" and a
        // null body.
        return new SimpleHttpResponse("Cancelled");
    }

    /**
     * Check to see if there is an active data connection to use.
     */
    public static boolean isDataNetworkConnected(Context context) {
        boolean isConnected = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as disconnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Try to cancel any ongoing request.
     * 
     * The request should exit as soon as is practical without error
     */
    public void cancel() {
        synchronized (this) {
            // This only sets the flag. A blocking connect or read already in progress is not
            // interrupted; the request stops at its next cancellation check.
            mIsCancelled = true;
        }
    }

    /**
     * Execute an asynchronous HTTP request using the shared thread pool.
     * 
     * @param httpBlock
     */
    public void execute(CompletionBlock<SimpleHttpResponse> httpBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), httpBlock);
    }

    /**
     * Execute an asynchronous http request on the specified executor
     * 
     * @param executor
     * @param httpBlock
     */
    public void execute(Executor executor, CompletionBlock<SimpleHttpResponse> httpBlock) {
        // The anonymous block's execute runs the whole request on the executor's thread. Passing
        // the result to httpBlock is left to AsyncExecutionBlock.
        executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(httpBlock) {

            @Override
            protected SimpleHttpResponse execute() {
                return executeSynchronously();
            }
        });
    }

    /**
     * Perform a synchronous HTTP request.
     * 
     * This method does not throw exceptions.
     * 
     * @return a response that contains either a valid response or the exception's message
     */
    public SimpleHttpResponse executeSynchronously() {
        SimpleHttpResponse simpleHttpResponse = null;
        boolean doOutput = false;
        HttpURLConnection connection = null;

        synchronized (this) {
            // Cancellation is tested first. A call made after cancel therefore returns Cancelled
            // even if the request had already started.
            if (mIsCancelled) {
                simpleHttpResponse = createCancelledResponse();
            }
            else if (mIsStarted) {
                simpleHttpResponse = new SimpleHttpResponse("AlreadyStarted");
            }
            else {
                mIsStarted = true;
            }
        }

        if (simpleHttpResponse == null) {
            // Set doOutput to true if we have a body to send
            doOutput = mBody != null;

            try {
                // Opening the connection does not contact the server yet. A malformed URL throws
                // here and becomes a -1 response in the catch below.
                connection = (HttpURLConnection) new URL(mURL).openConnection();

                // Check for cancellation
                if (mIsCancelled) {
                    simpleHttpResponse = createCancelledResponse();
                }

                if (simpleHttpResponse == null) {
                    connection.setDoOutput(doOutput);
                    connection.setDoInput(true);
                    connection.setRequestMethod(mMethod);
                    connection.setConnectTimeout(mConnectionTimeout);
                    connection.setReadTimeout(mReadTimeout);
                    // The response reader unwraps the stream in a GZIPInputStream when the server
                    // answers with a gzip Content-Encoding.
                    connection.setRequestProperty("Accept-Encoding", "gzip");

                    // If we have content, set the length and the content type
                    if (doOutput) {
                        connection.setRequestProperty("Content-Length", String.valueOf(mBody.length));

                        // Content-Type is sent only when it is non-empty. A body without a content
                        // type goes out with only Content-Length set.
                        if (!TextUtils.isEmpty(mContentType)) {
                            connection.setRequestProperty("Content-Type", mContentType);
                        }
                    }

                    connection.connect();

                    // Check for cancellation
                    if (mIsCancelled) {
                        simpleHttpResponse = createCancelledResponse();
                    }

                    if (simpleHttpResponse == null) {
                        // Send any body content.
                        if (doOutput) {
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());

                            try {
                                bufferedOutputStream.write(mBody);
                            }
                            finally {
                                // Send/flush the body.
                                try {
                                    // Closing flushes the buffered bytes to the connection. A
                                    // failure here is only logged, and the response is still read.
                                    bufferedOutputStream.close();
                                }
                                catch (IOException e) {
                                    Log.w(LOG_TAG, "Exception closing HTTP outputstream to " + mURL, e);
                                }
                            }
                        }

                        // Check for cancellation, no point waiting for server response if we are canceled.
                        if (mIsCancelled) {
                            // Checking before readResponse avoids blocking for up to the read
                            // timeout on a response that would be discarded.
                            simpleHttpResponse = createCancelledResponse();
                        }

                        if (simpleHttpResponse == null) {
                            // readResponse reads the code and message without throwing, but
                            // reading the body can throw an IOException. In that case the result
                            // becomes a -1 response from the catch below.
                            simpleHttpResponse = SimpleHttpResponse.readResponse(connection);
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Exception executing HTTP request to " + mURL, e);
                // The response message is e.getMessage(), which may be null.
                simpleHttpResponse = new SimpleHttpResponse(e);
            }
            finally {
                if (connection != null) {
                    // This runs on every path after the connection is opened, including the
                    // cancellation branches, so no connection is left open.
                    connection.disconnect();
                }
            }
        }

        return simpleHttpResponse;
    }

    public byte[] getBody() {
        return mBody;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getMethod() {
        return mMethod;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public String getURL() {
        return mURL;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Set the body of the request, with a content type.
     * 
     * @param bytes
     * @param contentType
     */
    public void setBody(byte[] bytes, String contentType) {
        mBody = bytes;
        mContentType = contentType;
    }

    public void setConnectionTimeout(int timeoutMillis) {
        // Zero is accepted; for URLConnection a timeout of 0 means wait indefinitely.
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        mConnectionTimeout = timeoutMillis;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        mReadTimeout = timeoutMillis;
    }

    public void setURL(String url) {
        mURL = url;
    }
}
