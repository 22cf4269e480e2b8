package com.meldelix.sdk.mobileads.service;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.network.URLEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Abstract class for network consumers to execute DAPI calls with **/
public abstract class ApiCall<Result extends ApiResult>
{
    
    static final String LOG_TAG = ApiCall.class.getSimpleName();
    /**
     * Base endpoint for every call unless replaced globally through setDefaultURL or per call
     * through setURL.
     */
    public static final String MELDELIX_API_URL = "https://api.dapi-service.example";
    public static final String HTTP_METHOD = "POST";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String DAPI_VERSION = "1.2";
    /**
     * Read once per instance when mURL is initialised, so changing it later does not affect calls
     * already constructed.
     */
    private static String DEFAULT_URL = MELDELIX_API_URL;

    public ApiCall(final String plugin, final String method)
    {
        mPlugin = plugin;
        mMethod = method;
    }
    
    /** 
     * @return The global default URL used by all DAPI calls.
     **/
    public static String getDefaultURL()
    {
        return DEFAULT_URL;
    }

    /** 
     * Sets the global default URL used by all DAPI calls.
     * @param defaultURL The new default URL.
     **/
    public static void setDefaultURL(final String defaultURL)
    {
        // Null or empty input is ignored, so the default URL can never be cleared.
        if (!TextUtils.isEmpty(defaultURL))
        {
            DEFAULT_URL = defaultURL;
        }
    }

    /**
     * Wraps the single call as {"c":[{"m":"plugin.method","al":args}],"t":token} and sends it as
     * form field "p" alongside version field "v".
     */
    protected URLEncodedForm buildRequestBody() throws UnsupportedEncodingException, JSONException
    {
        final JSONObject parameters = getParameters();
        final JSONObject callObject = new JSONObject();
        // The method name is the plugin and method joined by a dot, for example "ads" and "get"
        // become "ads.get".
        callObject.put(DapiMethodCallParameter.Method, mPlugin + "." + mMethod);
        callObject.put(DapiMethodCallParameter.Args, parameters);
        final JSONArray calls = new JSONArray();
        calls.put(callObject);
        final JSONObject payload = new JSONObject();
        payload.put(DapiMethodCallParameter.Calls, calls);
        // The token key is left out entirely when no token is set, rather than sent as null.
        if (mToken != null)
        {
            payload.put(DapiMethodCallParameter.Token, mToken.getToken());
        }
        final URLEncodedForm form = new URLEncodedForm();
        form.append(DapiMethodCallParameter.Version, DAPI_VERSION);
        form.append(DapiMethodCallParameter.Payload, payload.toString());
        return form;
    }
    
    /**
     * Return parameters as a JSONObject which will be embedded within call object "args".
     * @throws JSONException thrown while creating the JSONObject of parameters.
     **/
    public abstract JSONObject getParameters() throws JSONException;

    /**
     * Creates the result of this call from its Simple HTTP response.
     * 
     * @param response
     *            Simple HTTP response for this call.
     * @return Abstract result of this DAPI call.
     */
    public abstract Result createResult(SimpleHttpResponse response);
   
    /**
     * Execute this {@code ApiCall} asynchronously on the shared thread pool.
     * @param completionBlock Block to execute upon completion.
     * @return A handle for the {@code HttpRequest} executed by this 
     * {@code ApiCall}.  Can be used to cancel the request.
     **/
    public SimpleHttpRequest execute(final CompletionBlock<Result> completionBlock)
    {
        final Executor threadPool = ServiceThreadPoolExecutor.getSharedThreadPool();
        return execute(threadPool, completionBlock);
    }
    
    /**
     * Execute this {@code ApiCall} asynchronously on the given 
     * {@code Executor}.
     * @param executor Instance of {@code Executor}.
     * @param completionBlock Block to execute upon completion.
     * @return A handle for the {@code HttpRequest} executed by this 
     * {@code ApiCall}.  Can be used to cancel the request.
     **/
    public SimpleHttpRequest execute(final Executor executor, final CompletionBlock<Result> completionBlock)
    {
        // The request object is created before the task is queued so the caller gets a handle it
        // can cancel while the body is still being built.
        final SimpleHttpRequest request = new SimpleHttpRequest(mURL, HTTP_METHOD);
        
        // The body is built on the executor thread, so getParameters runs off the caller's thread.
        executor.execute(new AsyncExecutionBlock<Result>(completionBlock) {

            @Override
            protected Result execute()
            {
                SimpleHttpResponse httpResponse;
                
                try
                {
                    final URLEncodedForm bodyForm = buildRequestBody();
                    request.setBody(bodyForm.getBytes(), CONTENT_TYPE);
                    httpResponse = request.executeSynchronously();
                }
                catch(final Exception executeExceptionResponse)
                {
                    Log.w(LOG_TAG, "Exception creating httpRequest for call " + mPlugin + "." + mMethod, 
                            executeExceptionResponse);
                    httpResponse = new SimpleHttpResponse(executeExceptionResponse);
                }
                
                final Result result = createResult(httpResponse);
                // Runs on the executor thread before the result is handed to the completion block.
                postExecute(result);
                return result;
            }
        });
        
        return request;
    }
    
    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void postExecute(final Result result)
    {
    }
    
    public String getMethod()
    {
        return mMethod;
    }
    
    public String getPlugin()
    {
        return mPlugin;
    }
    
    public ApiToken getToken()
    {
        return mToken;
    }
    
    public void setToken(final ApiToken token)
    {
        mToken = token;
    }
    
    public String getURL()
    {
        return mURL;
    }
    
    public void setURL(final String URL)
    {
        mURL = URL;
    }
    
    final String mPlugin;
    final String mMethod;
    private ApiToken mToken;
    /**
     * Captured from DEFAULT_URL at construction time.
     */
    private String mURL = DEFAULT_URL;

    /** Internal class for DAPI method call parameter keys **/
    @SuppressWarnings("unused")
    interface DapiMethodCallParameter
    {
        /**
         * Short wire keys; the server reads the payload by these exact names.
         */
        final String Method = "m";
        final String Args = "al";
        final String Calls = "c";
        final String Token = "t";
        final String Payload = "p";
        final String Version = "v";
    }
}
