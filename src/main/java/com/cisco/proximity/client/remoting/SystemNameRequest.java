/*
 * Asks for the system name and decodes the answer. getRequest sends a JSON body built with no
 * arguments, so no token or session id is needed. The listener from getListener turns the reply
 * string into a GetSystemNameStatusResponse. A decode IOException goes to the error listener, not
 * the ResultHandler.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.GetSystemNameStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class SystemNameRequest {

    private SystemNameRequest() {
    }

    public static Response.Listener<String> getListener(final ResultHandler<GetSystemNameStatusResponse> resultHandler, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // Decodes and hands over in one step. A reply that fails to decode never
                    // reaches resultHandler.
                    resultHandler.result(JsonResponseTranslator.toGetSystemNameResponse(response));
                } catch (IOException e) {
                    // Wrapping in a VolleyError puts decode failures on the same path as request
                    // failures.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };
    }

    public static JsonRequest<String> getRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The body takes no session details, so this request can be sent before any token or
        // session id exists.
        String bodyRequest = JsonRequestTranslator.toSystemNameRequestString();
        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                listener,
                errorListener
        ) {
            // Leaves the reply as an undecoded string. Decoding is the listener's job.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
