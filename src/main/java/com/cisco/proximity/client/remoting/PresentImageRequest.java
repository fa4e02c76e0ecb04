/*
 * Sends an image to be presented and reports the outcome. getRequest sends a POST whose JSON body
 * holds the token, session id and imageString. parseNetworkResponse logs the reply text and passes
 * it on unchanged. The listener from getListener then turns that text into a
 * PresentImageStatusResponse for the ResultHandler. Decode failures are sent to the same error
 * listener as network errors.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.PresentImageStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.IOException;

public class PresentImageRequest {

    private static final String LOG_TAG = "Alto " + PresentImageRequest.class.getSimpleName();

    private PresentImageRequest() {
    }

    public static Response.Listener<String> getListener(final ResultHandler<PresentImageStatusResponse> resultHandler, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // Decodes and delivers in one step. If decoding throws IOException,
                    // resultHandler is never called.
                    resultHandler.result(JsonResponseTranslator.toPresentResponse(response));
                } catch (IOException e) {
                    // Wrapping the decode error in a VolleyError lets one error path handle both
                    // bad replies and failed requests.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };
    }

    /**
     * imageString goes into the request body as given and is not checked here, so its format must
     * be what JsonRequestTranslator and the far end expect.
     */
    public static JsonRequest<String> getRequest(String url, String token, String sessionId, String imageString, Response.Listener<String> lPresentImage, Response.ErrorListener errorListener) {
        String bodyRequest = JsonRequestTranslator.toPresentImageRequest(token, sessionId, imageString);

        return new JsonRequest<String>(Request.Method.POST,
                url,
                bodyRequest,
                lPresentImage,
                errorListener) {
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);
                // Logs the whole reply body at debug level before any decoding.
                Log.d(LOG_TAG, "Parsed: " + parsed);
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}
