/*
 * Makes the request that reads the mute status and the listener that decodes its reply. The caller
 * first gets a listener from getListener, then passes it to getRequest. The request's raw JSON
 * string then flows through JsonResponseTranslator into a GetMuteStatusStatusResponse handed to
 * the ResultHandler. Errors from decoding and from the network both reach the same error listener.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.GetMuteStatusStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class MuteStatusRequest {

    private MuteStatusRequest() {}

    public static Response.Listener<String> getListener(final ResultHandler<GetMuteStatusStatusResponse> resultHandler, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Only IOException from the translator is caught. It is wrapped in a VolleyError,
                // so a reply that cannot be decoded is reported just like a transport failure.
                try {
                    GetMuteStatusStatusResponse r = JsonResponseTranslator.toGetMuteStatusResponse(response);
                    resultHandler.result(r);
                } catch (IOException e) {
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };
    }

    /**
     * lMuteStatus is normally the listener from getListener. A plain string listener would get the
     * undecoded JSON instead.
     */
    public static JsonRequest<String> getRequest(String url, String token, String sessionId, Response.Listener<String> lMuteStatus, Response.ErrorListener errorListener) {
        String bodyRequest = JsonRequestTranslator.toMuteStatusRequest(token, sessionId);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                lMuteStatus,
                errorListener) {
            // Passes the body through as a string, so decoding is left to the listener rather than
            // done here.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
