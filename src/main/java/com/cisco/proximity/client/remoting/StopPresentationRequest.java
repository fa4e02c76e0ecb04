/*
 * Ends a running presentation and reports the result. The caller takes a listener from getListener
 * and passes it into getRequest. getRequest posts the token and session id as JSON. The reply is
 * logged, then passed as a string to the listener. The listener decodes it into a
 * StopPresentationStatusResponse for the ResultHandler. Failures to decode with IOException go to
 * the error listener.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.StopPresentationStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.IOException;

public class StopPresentationRequest {

    private static final String LOG_TAG = "Alto " + StopPresentationRequest.class.getSimpleName();

    private StopPresentationRequest() {
    }

    public static Response.Listener<String> getListener(final ResultHandler<StopPresentationStatusResponse> resultHandler, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // On IOException from the translator, resultHandler gets nothing and the error
                    // listener gets a wrapped error instead.
                    resultHandler.result(JsonResponseTranslator.toStopPresentationResponse(response));
                } catch (IOException e) {
                    // Turning the exception into a VolleyError lets bad replies use the error path
                    // that network failures already use.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };
    }

    public static JsonRequest<String> getRequest(String url, String token, String sessionId, Response.Listener<String> lStopPresentation, Response.ErrorListener errorListener) {
        // The stop request carries only the token and session id, with no other arguments.
        String bodyRequest = JsonRequestTranslator.toStopPresentationRequest(token, sessionId);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                lStopPresentation,
                errorListener) {
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                // Logs the full reply body before it reaches the listener.
                Log.d(LOG_TAG, "Parsed: " + parsed);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
