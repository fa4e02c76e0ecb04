/*
 * Builds a Volley POST that disconnects one call, named by callId, within a session, and delivers
 * the parsed DisconnectStatusResponse to a ResultHandler. create builds the listener itself from
 * the handler and the error listener. The raw reply string reaches that listener and is parsed
 * there. A parse error is sent to the same ErrorListener that Volley calls for network failures,
 * so both kinds of error end up in one place.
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
import com.cisco.proximity.client.protocol2.response.DisconnectStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class DisconnectRequestFactory {
	
	private DisconnectRequestFactory() {

	}
	
	private static Listener<String> getListener(final ResultHandler<DisconnectStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					// If parsing throws, resultHandler is not called; the catch turns the
					// IOException into a VolleyError for errorListener.
					DisconnectStatusResponse r = JsonResponseTranslator.toDisconnectResponse(response);
					resultHandler.result(r);	
				} catch (IOException e) {
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	public static JsonRequest<String> create(String url, String token, String sessionId, String callId, ResultHandler<DisconnectStatusResponse> resultHandler, ErrorListener errorListener) {

		// callId picks which call to drop, unlike DisconnectAllRequestFactory, which ends all
		// calls.
		String bodyRequest = JsonRequestTranslator.toDisconnectRequestString(token, sessionId, callId);

		JsonRequest<String> r = new JsonRequest<String>(Method.POST, 
							    url, 
							    bodyRequest, 
							    getListener(resultHandler, errorListener), 
							    errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		return r;
	}

}
