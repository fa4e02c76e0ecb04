/*
 * Builds a Volley POST that ends all calls for a session and hands the parsed
 * DisconnectAllStatusResponse to a ResultHandler. create wires its own listener from the handler
 * and error listener, so callers never touch the raw reply. The request keeps the body as a
 * string. The listener parses it afterwards, and sends a parse failure to the same ErrorListener
 * used for network errors.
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
import com.cisco.proximity.client.protocol2.response.DisconnectAllStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class DisconnectAllRequestFactory {

	private DisconnectAllRequestFactory() {

	}

	private static Listener<String> getListener(final ResultHandler<DisconnectAllStatusResponse> resultHandler, final ErrorListener errorListener) {

		return new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					// If parsing throws, the handler is skipped and the catch reports the error
					// instead.
					DisconnectAllStatusResponse r = JsonResponseTranslator.toDisconnectAllResponse(response);
					resultHandler.result(r);
				} catch (IOException e) {
					// The IOException is wrapped in a VolleyError so the caller's single
					// ErrorListener covers both malformed replies and transport errors.
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}

	public static JsonRequest<String> create(String url, String token, String sessionId, ResultHandler<DisconnectAllStatusResponse> resultHandler,
			ErrorListener errorListener) {

		String bodyRequest = JsonRequestTranslator.toDisconnectAllRequestString(token, sessionId);

		JsonRequest<String> r = new JsonRequest<String>(Method.POST, url, bodyRequest, getListener(resultHandler, errorListener), errorListener) {

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		return r;
	}
}
