/*
 * Builds a Volley POST that ends the client's connection session named by token and sessionId. The
 * reply is only logged by a fixed listener and is not parsed, so callers see just network failures
 * through their ErrorListener.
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

public class EndConnectionRequestFactory {
	
	private final static String LOG_TAG = "Alto " + EndConnectionRequestFactory.class.getSimpleName();
	
	private EndConnectionRequestFactory() {

	}
	
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, ErrorListener errorListener) {
		
		String bodyRequest = JsonRequestTranslator.toEndConnectionRequest(token, sessionId);
		
		// getListener provides the success path, so this request never calls back into caller code
		// on success.
		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, getListener(), errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				// The reply is passed on as a plain string with cache metadata read from the
				// headers.
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		return request;
	}
	
	private static Listener<String> getListener() {
		
		return new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Log.d(LOG_TAG, "EndConnection request got response: " + response);
			}
		};
	}

}
