/*
 * Builds a GET request with an empty body whose successful result is the raw response bytes,
 * paired with cache headers parsed from the response.
 */
package com.cisco.proximity.client;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;

/**
 * Request returning the raw bytes of the response
 */
public class AltoImageRequest {
    private static final String LOG_TAG = "Alto " + AltoImageRequest.class.getSimpleName();

    public static JsonRequest<byte[]> getRequest(final String url,
                                                 final String token,
                                                 final String sessionId,
                                                 final Response.Listener<byte[]> listener,
                                                 final Response.ErrorListener errorListener) {
        return new JsonRequest<byte[]>(
                Request.Method.GET,
                url,
                "",
                listener,
                errorListener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(final NetworkResponse response) {
                // The string produced here is discarded. The bytes in response.data are delivered
                // unchanged, with no status or content check.
                Util.networkResponseToString(response);
                return Response.success(
                        response.data,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
