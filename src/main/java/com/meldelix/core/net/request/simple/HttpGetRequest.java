package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.HttpRequestDelegate;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

/**
 * Implementation of the http get interface.
 */
public class HttpGetRequest
  extends BaseRequest<byte[]>
{

  /**
   * Serializable class id.
   */
  private static final long serialVersionUID = 1895495333044456811L;

  /**
   * Delegate notified after the request has executed.
   */
  protected HttpRequestDelegate<byte[]> mDelegate = null;

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   listener   Callback implementation for handling results.
   * @param   delegate   Callback implementation for handling post execute methods.
   */
  public HttpGetRequest(String urlString, ResponseListener<byte[]> listener, HttpRequestDelegate<byte[]> delegate)
  {
    // Only this constructor sets a delegate; the others leave mDelegate null so no post-execute
    // hook runs.
    super(urlString, BaseRequest.Type.GET, null, listener);
    mDelegate = delegate;
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpGetRequest(String urlString, Map<String, String> headers, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.GET, null, listener);
    setHeaders(headers);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   paramsMap   Used to add parameters to the request as query strings.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpGetRequest(String urlString, Map<String, String> headers, Map<String, String> paramsMap, ResponseListener<byte[]> listener)
  {
    // The parameter map goes to the base class, which adds it to the request as a query string.
    super(urlString, BaseRequest.Type.GET, paramsMap, listener);
    setHeaders(headers);
  }

  /**
   * Unlike the other request types, this one checks errors before reading, reports cancellation,
   * always notifies the delegate and always closes the connection.
   */
  @Override
  public void onPostExecute()
  {
    // Check to see if our listener was set
    if (hasListener() == true)
    {
      // Check for any errors first
      if (hasErrors() == true)
      {
        getListener().onError(getErrorCode(), getErrorMessage(), null);
      }
      else if (getResponse() != null)
      {
        // Get the response
        byte[] response = readResponse();

        // A cancelled request that still got a response is reported as an error, not a success.
        if (!isCancelled())
        {
          getListener().onSuccess(getResponseCode(), response);
        }
        else
        {
          // 900 is the code this class uses for a cancelled request.
          getListener().onError(SC_REQUEST_CANCELLED, "canceled", null);
        }
      }
      else
      {
        // SC_INTERNAL_CLIENT_ERROR is the code used when there is no error flag but also no response.
        getListener().onError(SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), null);
      }
    }

    // The delegate runs even when no listener was set.
    if (mDelegate != null)
    {
      mDelegate.onPostExecute(this);
    }

    // Closing comes last so the delegate can still use the connection.
    closeConnection();
  }

}
