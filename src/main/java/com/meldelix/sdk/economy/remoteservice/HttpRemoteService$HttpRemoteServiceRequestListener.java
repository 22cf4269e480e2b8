/*
 * Adapts raw HTTP callbacks to the SDK's JSON-level RemoteRequestListener. Each callback parses
 * the body entity with HttpRemoteService.getResponseContent and forwards the resulting JSONObject.
 * A 2xx response whose body is missing or is not a JSON object becomes an error with code 500.
 */
package com.meldelix.sdk.economy.remoteservice;

import com.meldelix.sdk.economy.core.HttpResponseListener;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

class HttpRemoteService$HttpRemoteServiceRequestListener implements HttpResponseListener<HttpEntity> {
	private static final long serialVersionUID = 7083640325525700034L;
	final HttpRemoteService service;
	private String mUrl;
	private RemoteRequestListener mListener;

	public HttpRemoteService$HttpRemoteServiceRequestListener(HttpRemoteService service, String url, RemoteRequestListener listener) {
		this.service = service;
		this.mUrl = url;
		this.mListener = listener;
	}

	public void onError(int code, String message, HttpEntity entity) {
		JSONObject responseData = HttpRemoteService.getResponseContent(this.mUrl, code, entity);
		// The parsed body passed here is null when the entity was absent or was not a JSON object.
		this.mListener.onError(code, message, responseData);
	}

	public void onSuccess(int code, Header[] headers, HttpEntity entity) {
		JSONObject responseData = HttpRemoteService.getResponseContent(this.mUrl, code, entity);
		if (responseData == null) {
			this.mListener.onError(500, "Request failed to parse", responseData);
		} else {
			this.mListener.onSuccess(responseData);
		}

	}
}
