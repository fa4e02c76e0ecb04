/*
 * Builds a Volley POST that sends one DTMF key within a session, as JSON made from the token,
 * session id and key. The reply is logged when it is parsed and again by a listener that only
 * logs, so nothing is returned to the caller. Only the supplied error listener reports problems.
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

public class SendDTMFRequestFactory {
    private static final String LOG_TAG = "Alto " + SendDTMFRequestFactory.class.getSimpleName();

    private SendDTMFRequestFactory() {
    }

    public static JsonRequest<String> getRequest(String url, String token, String sessionId, String key, Response.ErrorListener errorListener) {
        String bodyRequest = JsonRequestTranslator.toSendDTMFRequestString(token, sessionId, key);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                getListener(),
                errorListener) {
            // Turns the body into a string and keeps the header-based cache data. The string is
            // logged here and logged again by getListener's callback.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                Log.d(LOG_TAG, "Parsed: " + parsed);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }

    /**
     * A fresh listener per request. Its only effect is a debug log line.
     */
    private static Response.Listener<String> getListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.d(LOG_TAG, "Send DTMF request got response: " + response);
            }
        };
    }
}
