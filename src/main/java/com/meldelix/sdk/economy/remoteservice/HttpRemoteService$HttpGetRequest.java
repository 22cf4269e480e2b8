/*
 * Builds an Apache HttpGet for a single request, runs it on a new background thread and reports
 * the outcome to a request listener. A constructor sets the URL, adds optional query parameters,
 * and attaches each header from the service's getCommonHeaders. Callers may then add more headers
 * with addHeader and must call execute last, because execute sends whatever mHttpGet holds at that
 * moment. The response status decides between the listener's onSuccess and onError, and both
 * callbacks run on the background thread, not the caller's.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.net.Uri;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpRemoteService$HttpGetRequest {
	/**
	 * Request built by constructHttpGetRequest and used by addHeader and execute, so it must be
	 * set before either of those is called.
	 */
	HttpGet mHttpGet;
	HttpRemoteService$HttpRemoteServiceRequestListener mListener;
	final HttpRemoteService service;

	public HttpRemoteService$HttpGetRequest(HttpRemoteService service, String url, Map headerMap, HttpRemoteService$HttpRemoteServiceRequestListener listener) {
		this.service = service;
		this.constructHttpGetRequest(url, headerMap, null, listener);
	}

	public HttpRemoteService$HttpGetRequest(HttpRemoteService service, String url, Map headerMap, Map paramsMap, HttpRemoteService$HttpRemoteServiceRequestListener listener) {
		this.service = service;
		this.constructHttpGetRequest(url, headerMap, paramsMap, listener);
	}

	/**
	 * Query parameters go through Uri.Builder, which encodes them, and entries with a null key or
	 * a null value are dropped; for example, params {checkpoint=42} turn ".../startup" into
	 * ".../startup?checkpoint=42", in the map's iteration order.
	 */
	private void constructHttpGetRequest(String url, Map<String, String> headerMap, Map<String, String> paramsMap, HttpRemoteService$HttpRemoteServiceRequestListener listener) {
		this.mListener = listener;
		if (paramsMap != null) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			Iterator<String> keys = paramsMap.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				if (key != null && paramsMap.get(key) != null) {
					builder.appendQueryParameter(key, paramsMap.get(key));
				}
			}

			try {
				this.mHttpGet = new HttpGet(builder.build().toString());
			} catch (UnsupportedOperationException e) {
				EconomyLog.e(HttpRemoteService.LOG_TAG, "Operation unsupported in constructing GET: " + e.getMessage());
			}
		} else {
			this.mHttpGet = new HttpGet(url);
		}

		// The service rebuilds the common headers on every call, so they hold the configuration as
		// it is at construction time, not at execute time.
		Iterator<Entry<String, String>> headers = this.service.getCommonHeaders().entrySet().iterator();

		while (headers.hasNext()) {
			Entry<String, String> header = headers.next();
			this.mHttpGet.addHeader(header.getKey(), header.getValue());
		}

	}

	public void addHeader(String name, String value) {
		this.mHttpGet.addHeader(name, value);
	}

	public void execute() {
		// Each call to execute starts its own thread, and nothing waits for it; concurrent
		// requests share the service's client and its thread-safe connection manager.
		Thread getThread = new Thread() {
			public void run() {
				try {
					HttpResponse response = HttpRemoteService$HttpGetRequest.this.service.getZNetClient().execute(HttpRemoteService$HttpGetRequest.this.mHttpGet);
					if (response == null && HttpRemoteService$HttpGetRequest.this.mListener != null) {
						HttpRemoteService$HttpGetRequest.this.mListener.onError(-1, "Null response", null);
					} else {
						HttpEntity entity = response.getEntity();
						int statusCode = response.getStatusLine().getStatusCode();
						Header[] headers = response.getAllHeaders();
						// A status from 200 to 299 goes to onSuccess with the response headers;
						// any other status, such as 404, goes to onError with the status line text
						// and the body entity, so the listener can still read an error body.
						if (response == null || response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
							if (HttpRemoteService$HttpGetRequest.this.mListener != null) {
								HttpRemoteService$HttpGetRequest.this.mListener.onSuccess(statusCode, headers, entity);
							}
						} else if (HttpRemoteService$HttpGetRequest.this.mListener != null) {
							HttpRemoteService$HttpGetRequest.this.mListener.onError(statusCode, response.getStatusLine().toString(), entity);
						}
					}
				} catch (IOException e) {
					// Network failures are logged and reported to the listener.
					EconomyLog.e(HttpRemoteService.LOG_TAG, "HTTP GET EXECUTE WITH ERROR: " + e);
					// The code -1 marks a failure that has no HTTP status, the same code as the
					// null-response case.
					if (HttpRemoteService$HttpGetRequest.this.mListener != null) {
						HttpRemoteService$HttpGetRequest.this.mListener.onError(-1, String.valueOf(e), null);
					}
				}

			}
		};
		getThread.start();
	}
}
