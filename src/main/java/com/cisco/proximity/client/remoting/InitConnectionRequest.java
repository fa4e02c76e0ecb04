/*
 * Builds the Volley POST that opens a client connection, and a listener that parses the reply into
 * an InitConnectionStatusResponse. The body carries token, display name, version and device type
 * but no session id. It is the one request here without one, which fits the reply being where a
 * session would come from. The caller makes the listener with getListener and passes it into
 * getRequest. Parse failures are routed to the same ErrorListener used for network errors.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.IOException;

public class InitConnectionRequest {

	private final static String LOG_TAG = "Alto " + InitConnectionRequest.class.getSimpleName();
	
	private InitConnectionRequest() {

	}

	public static Listener<String> getListener(final ResultHandler<InitConnectionStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// If parsing throws, the handler is skipped and the catch below wraps the
					// IOException for errorListener.
					resultHandler.result(JsonResponseTranslator.toInitConnectionResponse(response));
				} catch (IOException e) {
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	public static JsonRequest<String> getRequest(String url, String token, String displayName, String version, String deviceType, Listener<String> listener, ErrorListener errorListener) {

		String requestBody = JsonRequestTranslator.toInitConnectionRequestString(token, displayName, version, deviceType);

		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, requestBody, listener, errorListener) {

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				// Logged at verbose level, unlike the debug-level logs in the other factories.
				Log.v(LOG_TAG, "Parsed: " + parsed );
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		return request;
	}
	
}
