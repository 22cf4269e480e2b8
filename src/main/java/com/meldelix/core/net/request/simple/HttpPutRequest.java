package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

/**
 * Implementation of the http put interface.
 */
public class HttpPutRequest
  extends BaseRequest<byte[]>
{

  /**
   * String tag for logging
   */
  private static final String LOG_TAG = "HttpPutRequest";

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpPutRequest(String urlString, ResponseListener<byte[]> listener)
  {
    // PUT requests pass no parameter map; data goes in the body or in urlString.
    super(urlString, BaseRequest.Type.PUT, null, listener);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpPutRequest(String urlString, Map<String, String> headers, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.PUT, null, listener);
    setHeaders(headers);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   headers   Used to specify an optional list of headers.
   * @param   body   Used to specify an optional posted data body.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpPutRequest(String urlString, Map<String, String> headers, byte[] body, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.PUT, null, listener);
    setHeaders(headers);
    setBody(body);
  }

  /**
   * Constructor.
   *
   * @param   urlString   Used specify the request URL string.
   * @param   body   Used to specify an optional posted data body.
   * @param   listener   Callback implementation for handling results.
   */
  public HttpPutRequest(String urlString, byte[] body, ResponseListener<byte[]> listener)
  {
    super(urlString, BaseRequest.Type.PUT, null, listener);
    setBody(body);
  }

  /**
   * Success needs both no error flag and a non-null response; otherwise onError receives the
   * response as read, which may be null.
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
        getListener().onError(getErrorCode(), getErrorMessage(), response);
      }
    }
  }

}
