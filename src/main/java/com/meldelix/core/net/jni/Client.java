/*
 * Builds Request objects for one base URL, each carrying a copy of this client's headers, and
 * passes queueing to the parent client unchanged.
 */
package com.meldelix.core.net.jni;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;

import java.util.List;
import java.util.Map;

public class Client extends BaseClient {
    private static final String LOG_TAG = "NetClient";

    private long mClientPointer = 0;

    public Client(Context context, String baseUrl) {
        super(context);
        setBaseUrl(baseUrl);
    }

    @Override
    public void addRequestToQueue(BaseRequest<?> request) {
        super.addRequestToQueue(request);
    }

    /**
     * Joins base URL and endpoint with no separator added, so base "/api" and endpoint "/v1" give
     * "/api/v1"; params are null, so the request keeps an empty parameter map.
     */
    public Request generateRequest(BaseRequest.Type type, String endpoint) {
        Request result = new Request(mBaseUrl + endpoint, type, null);

        for (Map.Entry<String, String> headerEntry : mHeaders.entrySet()) {
            result.addHeader(headerEntry.getKey(), headerEntry.getValue());
        }

        return result;
    }

    /**
     * Returns the given queue as is, with no reordering or filtering before dispatch.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        return queue;
    }
}
