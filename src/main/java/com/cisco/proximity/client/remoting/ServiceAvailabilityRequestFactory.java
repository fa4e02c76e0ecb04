/*
 * Checks service availability in two steps. getListener wraps a ResultHandler and an error
 * listener, and getRequest posts the token and session id as JSON. Volley hands the reply string
 * to that listener, which turns it into a ServiceAvailabilityResponse through
 * JsonResponseTranslator. A reply that fails to decode with IOException is reported through the
 * error listener rather than the ResultHandler.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class ServiceAvailabilityRequestFactory {
    private ServiceAvailabilityRequestFactory() {
    }

    public static Response.Listener<String> getListener(final ResultHandler<ServiceAvailabilityResponse> resultHandler, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // Decoding happens in the delivery callback, not in parseNetworkResponse, so a
                    // bad body is still a network success for Volley.
                    ServiceAvailabilityResponse r = JsonResponseTranslator.toServiceAvailabilityResponse(response);
                    resultHandler.result(r);
                } catch (IOException e) {
                    // Sends the decode failure down the same path as request errors, so callers
                    // need only one error handler.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };
    }

    /**
     * Pass the listener from getListener as lServiceAvailability to get a decoded result.
     */
    public static JsonRequest<String> getRequest(String url, String token, String sessionId, Response.Listener<String> lServiceAvailability, Response.ErrorListener errorListener) {
        String bodyRequest = JsonRequestTranslator.toServiceAvailabilityRequest(token, sessionId);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                lServiceAvailability,
                errorListener) {
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
