/*
 * Builds a Volley POST that raises the volume by one step for the session named by token and
 * sessionId. A fixed listener only logs the reply. Nothing is parsed, so only network errors reach
 * the caller's ErrorListener.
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

public class IncreaseVolumeRequestFactory {
	
	private final static String LOG_TAG = "Alto " + IncreaseVolumeRequestFactory.class.getSimpleName();
	
	private IncreaseVolumeRequestFactory() {

	}
	
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, ErrorListener errorListener) {
		
		String bodyRequest = JsonRequestTranslator.toIncreaseVolumeRequest(token, sessionId);
		
		// The success listener comes from getListener, so the caller gets no success callback.
		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, getListener(), errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				// The reply string is passed through unchanged, with the cache entry taken from
				// the response headers.
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		return request;
	}
	
	private static Listener<String> getListener() {
		
		return new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Log.d(LOG_TAG, "Increase volume request got response: " + response);
			}
		};
	}
}
