package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

/**
 * Implementation of the http client interface.
 */
public class HttpClientRequest
  extends BaseRequest<byte[]>
{

  /**
   * Serializable class id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   requestMethod   Used to specify the request method.
   * @param   headers   Used to specify an optional list of headers.
   * @param   body   Used to specify an optional posted data body.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpClientRequest(String urlString, BaseRequest.Type requestMethod, Map<String, String> headers, byte[] body, ResponseListener<byte[]> listener)
  {
    // The base class gets no parameter map, so any query string must already be part of urlString.
    super(urlString, requestMethod, null, listener);
    setHeaders(headers);
    setBody(body);
  }

  /**
   * A null response is reported through onError even when no error flag is set, and the raw
   * response is passed along so the listener can inspect it.
   */
  @Override
  public void onPostExecute()
  {
    // Check to see if our listener was set
    if (hasListener() == true)
    {
      // Get the response
      byte[] response = readResponse();
      
      // Check the error state
      if (hasErrors() == false && response != null)
      {
        getListener().onSuccess(getResponseCode(), response);
      }
      else
      {
        // Error code and message come from the base class and may be unset when only the response
        // was null.
        getListener().onError(getErrorCode(), getErrorMessage(), response);
      }
    }
  }

}
