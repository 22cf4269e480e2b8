package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

/**
 * Implementation of the http delete interface.
 */
public class HttpDeleteRequest
  extends BaseRequest<byte[]>
{

  /**
   * String tag for logging
   */
  private static final String LOG_TAG = "HttpDeleteRequest";

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpDeleteRequest(String urlString, ResponseListener<byte[]> listener)
  {
    // DELETE requests never carry query parameters here; they must be encoded into urlString.
    super(urlString, BaseRequest.Type.DELETE, null, listener);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpDeleteRequest(String urlString, Map<String, String> headers, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.DELETE, null, listener);
    setHeaders(headers);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   body   Used to specify optional data attached to the delete request.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpDeleteRequest(String urlString, Map<String, String> headers, byte[] body, ResponseListener<byte[]> listener)
  {
    // Headers and body are applied after the base constructor, so they override nothing set there.
    super(urlString, BaseRequest.Type.DELETE, null, listener);
    setHeaders(headers);
    setBody(body);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   body   Used to specify optional data attached to the delete request.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpDeleteRequest(String urlString, byte[] body, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.DELETE, null, listener);
    setBody(body);
  }

  /**
   * The listener gets onSuccess only when there is no error and the response is non-null; every
   * other case goes to onError with whatever was read.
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
        // The response may be null here, so listeners must handle a null payload.
        getListener().onError(getErrorCode(), getErrorMessage(), response);
      }
    }
  }

}
