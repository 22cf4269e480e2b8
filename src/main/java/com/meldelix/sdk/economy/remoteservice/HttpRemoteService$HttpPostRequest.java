/*
 * Sends a single HTTP POST with a prebuilt body entity on a new background thread and passes the
 * result to a request listener. The constructor attaches the service's common headers and the
 * entity. execute then sends a 2xx response to onSuccess, and sends any other status, a null
 * response or a thrown exception to onError. Listener callbacks run on the background thread.
 */
package com.meldelix.sdk.economy.remoteservice;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class HttpRemoteService$HttpPostRequest {
	final HttpRemoteService service;
	HttpRemoteService$HttpRemoteServiceRequestListener mListener;
	HttpPost mHttpPost;

	public HttpRemoteService$HttpPostRequest(HttpRemoteService service, String url, Map headerMap, HttpEntity entity, HttpRemoteService$HttpRemoteServiceRequestListener listener) {
		this.service = service;
		this.mListener = listener;

		// Exceptions raised while building the request are logged with the URL and headerMap and
		// are not rethrown to the caller.
		try {
			this.mHttpPost = new HttpPost(url);

			Entry<String, String> header;
			// The loop's body and update are swapped: each pass reads the next common header and
			// the update step adds it to the request, so each entry is added exactly once.
			for (Iterator<Entry<String, String>> headers = service.getCommonHeaders().entrySet().iterator(); headers.hasNext(); this.mHttpPost.addHeader(header.getKey(), header.getValue())) {
				header = headers.next();
			}

			this.mHttpPost.setEntity(entity);
		} catch (Exception e) {
			EconomyLog.e(HttpRemoteService.LOG_TAG, "HTTP POST REQUEST CONSTRUCT ERROR with URL: " + url + "with data: " + headerMap.toString());
		}

	}

	public void execute() {
		Thread postThread = new Thread() {
			public void run() {
				try {
					HttpResponse response = HttpRemoteService$HttpPostRequest.this.service.getZNetClient().execute(HttpRemoteService$HttpPostRequest.this.mHttpPost);
					if (response == null) {
						HttpRemoteService$HttpPostRequest.this.mListener.onError(-1, "Null response", null);
					} else {
						HttpEntity entity = response.getEntity();
						int statusCode = response.getStatusLine().getStatusCode();
						Header[] headers = response.getAllHeaders();
						// A status outside 200–299, such as 500, goes to onError with the status
						// line and the body; a status inside that range goes to onSuccess.
						if (response != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
							HttpRemoteService$HttpPostRequest.this.mListener.onError(statusCode, response.getStatusLine().toString(), entity);
						} else {
							HttpRemoteService$HttpPostRequest.this.mListener.onSuccess(statusCode, headers, entity);
						}
					}
				} catch (Exception e) {
					// This catch takes any Exception, including one thrown by the listener's
					// onSuccess, and in that case the listener then also receives onError with
					// code -1; an exception from that onError is only logged.
					EconomyLog.e(HttpRemoteService.LOG_TAG, "HTTP POST EXECUTE WITH ERROR: " + e);
					try {
						HttpRemoteService$HttpPostRequest.this.mListener.onError(-1, String.valueOf(e), null);
					} catch (Exception listenerError) {
						EconomyLog.e(HttpRemoteService.LOG_TAG, "HTTP POST EXECUTE WITH ERROR: " + listenerError);
					}
				}

			}
		};
		postThread.start();
	}
}
