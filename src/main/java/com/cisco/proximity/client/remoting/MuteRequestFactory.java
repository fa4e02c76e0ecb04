/*
 * Builds Volley POST requests that ask for the microphone mute state to change, with the JSON body
 * made by JsonRequestTranslator from the token, session id and mute value. A successful reply is
 * only turned into a string and logged. The caller hears about failures only through the error
 * listener it passes in.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.splunk.Log;

public class MuteRequestFactory {
    private static final String LOG_TAG = "Alto " + MuteRequestFactory.class.getSimpleName();

    private MuteRequestFactory() {
    }

    public static JsonRequest<String> getRequest(String url, String token, String sessionId, Response.ErrorListener errorListener, String mute) {
        String bodyRequest = JsonRequestTranslator.toMuteRequest(token, sessionId, mute);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                getListener(),
                errorListener) {
            // Turns the raw reply body into a string and attaches cache metadata parsed from the
            // headers. Any reply that reaches here counts as a success for Volley.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }

    /**
     * Makes a new logging-only listener for each request, so no state is shared between calls.
     */
    private static Response.Listener<String> getListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, "Mic mute request got response: " + response);
            }
        };
    }
}
