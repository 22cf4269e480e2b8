package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Represents the result of a DAPI call **/
public class ApiResult
{
    static final String CHAR_SET = "UTF-8";
    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";
    static final String OK_STATUS_MESSAGE = "OK";
    private final SimpleHttpResponse mHttpResponse;
    private final Object mData;
    private final String mErrorMessage;
    private final String mErrorType;
    private final boolean mAuthException;
    private final boolean mSessionExpired;
    
    public ApiResult(final Object data, final String errorType, final String errorMessage)
    {
        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        // Auth flags are derived only from the error type, matched case-insensitively.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        // Synthesises a response: a 200 "OK" when data is present, otherwise an error response
        // built from the error type.
        if (data != null)
        {
            mHttpResponse = new SimpleHttpResponse(200, "OK", null);
        }
        else
        {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    /**
     * Attempts to parse a valid DapiResult from a SimpleHttpResponse object.
     * 
     * @param httpResponse
     *            the http response object for this result.
     */
    public ApiResult(final SimpleHttpResponse httpResponse)
    {
        Object data = null;
        String errorType = null;
        String errorMessage = null;

        try
        {
            final JSONObject response = httpResponse.getBodyAsJSONObject(CHAR_SET);

            // A body that is missing or does not parse to an object becomes a NoResponseBody error
            // carrying the HTTP status, for example "HttpResponse 500 Internal Server Error".
            if (response == null)
            {
                errorMessage = "HttpResponse " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage();
                errorType = NO_RESPONSE_ERROR_TYPE;
            }
            else if (response.has(DapiResponseKey.Error))
            {
                // Outer-most level error.
                JSONObject rateLimitError;
                // A top-level error takes precedence over any per-call results.
                rateLimitError = response.getJSONObject(DapiResponseKey.Error);
                errorType = rateLimitError.getString(DapiResponseKey.Type);
                errorMessage = rateLimitError.getString(DapiResponseKey.Message);
            }
            else
            {
                // No outer-most error, look at the call object.
                final JSONArray calls = response.getJSONArray(DapiResponseKey.Calls);

                // Grab the call
                final JSONObject callObject = (JSONObject) calls.get(0);

                // If the call has an error, grab it
                if (callObject.has(DapiResponseKey.Error))
                {
                    final JSONObject errorObject = callObject.getJSONObject(DapiResponseKey.Error);
                    errorType = errorObject.getString(DapiResponseKey.Type);
                    errorMessage = errorObject.getString(DapiResponseKey.Message);
                }
                else
                {
                    // data is set only on success, so hasData and a non-null error type are
                    // mutually exclusive here.
                    data = callObject.get(DapiResponseKey.Data);
                }
            }
        }
        catch (final JSONException e)
        {
            // Parse failures are reported with the exception class name as the error type, for
            // example "JSONException".
            errorType = e.getClass().getSimpleName();
            errorMessage = e.getMessage();
        }
        catch (final UnsupportedEncodingException e)
        {
            errorType = e.getClass().getSimpleName();
            errorMessage = e.getMessage();
        }

        mData = data;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
        mHttpResponse = httpResponse;
    }
    
    public static boolean isCoreAuthException(final String errorType)
    {
        // Null-safe: equalsIgnoreCase returns false for a null error type.
        return ApiError.CoreAuthException.equalsIgnoreCase(errorType);
    }

    public static boolean isAuthSessionExpired(final String errorType)
    {
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errorType);
    }
    
    /** @return Returns the "data" json object of the call **/
    public Object getData()
    {
        return mData;
    }

    /** @return Returns the error message of the call **/
    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    /** @return Returns the error type of the call **/
    public String getErrorType()
    {
        return mErrorType;
    }

    /** @return HttpResponse object for this DapiCall. **/
    public SimpleHttpResponse getHttpResponse()
    {
        return mHttpResponse;
    }

    /** @return True if the call failed with a core auth exception. **/
    public boolean hasCoreAuthExceptionError()
    {
        return mAuthException;
    }

    /** @return True if auth session has expired. **/
    public boolean hasAuthSessionExpiredError()
    {
        return mSessionExpired;
    }

    /** @return True if the DAPI call resulted in some data. **/
    public boolean hasData()
    {
        return mData != null;
    }

    /** Internal class for DAPI error key strings **/
    @SuppressWarnings("unused")
    interface ApiError
    {
        final String CoreAuthException = "core.authException";
        final String AuthSessionExpired = "auth.sessionExpired";
    }

    /** Internal class for DAPI response parameter keys **/
    @SuppressWarnings("unused")
    interface DapiResponseKey
    {
        static final String Calls = "calls";
        static final String Data = "data";
        static final String Error = "error";
        static final String Message = "message";

        final static String Type = "type";
    }
}
