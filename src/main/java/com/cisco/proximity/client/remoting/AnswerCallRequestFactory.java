/*
 * Builds a Volley POST that answers a call for the session named by token and sessionId. The reply
 * is not interpreted: the built-in listener only logs the raw body, and failures reach only the
 * caller's ErrorListener.
 */
package com.cisco.proximity.client.remoting;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.splunk.Log;

public class AnswerCallRequestFactory {
	
	private final static String LOG_TAG = "Alto " + AnswerCallRequestFactory.class.getSimpleName();
	
	private AnswerCallRequestFactory() {

	}
	
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, ErrorListener errorListener) {
		
		String bodyRequest = JsonRequestTranslator.toAnswerCallRequestString(token, sessionId);
		
		// The success listener is fixed here rather than supplied by the caller, so callers get no
		// callback when the answer succeeds.
		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, getListener(), errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				Log.d(LOG_TAG, "Parsed: " + parsed );
				// The body is logged at debug level and returned as a plain string, with cache
				// metadata taken from the response headers.
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		return request;
	}
	
	private static Listener<String> getListener() {
		
		return new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Log.d(LOG_TAG, "Answer call got response: " + response);
			}
		};
	}
}
