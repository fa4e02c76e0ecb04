/*
 * Builds a Volley POST that asks for the current call status, and a listener that parses the reply
 * into a GetCallStatusStatusResponse. The caller creates the listener first and hands it to
 * getRequest, which keeps the reply as a raw string. Parsing happens only when the listener runs.
 * If parsing fails, the same ErrorListener that receives network errors is called.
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
import com.cisco.proximity.client.protocol2.response.GetCallStatusStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class CallStatusRequest {

	private CallStatusRequest() {

	}

	public static Listener<String> getListener(final ResultHandler<GetCallStatusStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// If the translator throws, control jumps to the catch and resultHandler is
					// never called, so a handler sees only parsed results.
					GetCallStatusStatusResponse r = JsonResponseTranslator.toGetCallStatusResponse(response);
					resultHandler.result(r);
				} catch (IOException e) {
					// Wrapping the IOException in a VolleyError lets one ErrorListener deal with
					// bad replies and network errors alike.
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, final Listener<String> lCallStatus, ErrorListener errorListener) {

		String bodyRequest = JsonRequestTranslator.toCallStatusRequest(token, sessionId);

		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, lCallStatus, errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		return request;
	}
}
