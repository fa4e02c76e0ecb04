/*
 * Builds a Volley POST that searches contacts for a given text and delivers the parsed
 * ContactSearchStatusResponse to a ResultHandler. Unlike the factories that take a ready listener,
 * create wires the listener itself from the handler and error listener. The reply is kept as a raw
 * string until the listener parses it. Every request is tagged, so a whole group of searches can
 * be cancelled at once.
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
import com.cisco.proximity.client.protocol2.response.ContactSearchStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class ContactSearchRequestFactory {
	
	private ContactSearchRequestFactory() {

	}
	
	private static Listener<String> getListener(final ResultHandler<ContactSearchStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					// A parse failure skips the handler and goes to the catch below, which reports
					// it through errorListener.
					resultHandler.result(JsonResponseTranslator.toContactSearchResponse(response));
				} catch (IOException e) {
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	public static JsonRequest<String> create(String url, String token, String sessionId, String search, final ResultHandler<ContactSearchStatusResponse> resultHandler, ErrorListener errorListener) {
		
		String bodyRequest = JsonRequestTranslator.toContactSearchRequest(token, sessionId, search);
		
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
		
		// Volley's RequestQueue.cancelAll accepts a tag, so this shared tag lets pending searches
		// be dropped together, for example when a new search replaces an old one.
		r.setTag("Contact Search");
		
		return r;
	}
}
