/*
 * Builds a Volley POST that sets the volume, using JSON made from the token, session id and a
 * volume given as a String. The reply is only logged, once while parsing and once in the listener,
 * so the caller's only feedback is the error listener.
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

public class SetVolumeRequestFactory {
    private static final String LOG_TAG = "Alto " + SetVolumeRequestFactory.class.getSimpleName();

    private SetVolumeRequestFactory() {
    }

    public static JsonRequest<String> getRequest(String url, String token, String sessionId, String volume, Response.ErrorListener errorListener) {
        // volume is passed to the translator as text, with no range or number check in this
        // method.
        String bodyRequest = JsonRequestTranslator.toSetVolumeRequestString(token, sessionId, volume);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                getListener(),
                errorListener) {
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                // Logs the parsed body before Volley delivers it. The listener below logs it a
                // second time.
                Log.d(LOG_TAG, "Parsed: " + parsed);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }

    /**
     * Returns a new logging-only listener each call, with no effect beyond the log.
     */
    private static Response.Listener<String> getListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, "SetVolume request got response: " + response);
            }
        };
    }
}
