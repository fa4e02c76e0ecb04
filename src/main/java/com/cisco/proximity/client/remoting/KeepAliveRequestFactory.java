/*
 * Builds a Volley POST that keeps a session alive for a given number of seconds, using a fixed
 * listener that checks the returned Status. The outcome is only logged: OK is logged at verbose
 * level, any other status as an error, and a reply that cannot be parsed as a warning. No caller
 * code runs on success. The ErrorListener passed to create receives only the failures that Volley
 * itself reports.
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
import com.cisco.proximity.client.protocol2.response.Status;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.splunk.Log;

import java.io.IOException;

public class KeepAliveRequestFactory {

	private final static String LOG_TAG = "Alto " + KeepAliveRequestFactory.class.getSimpleName();
	
	private KeepAliveRequestFactory() {

	}
	
	public static Listener<String> getListener() {
		
		return new Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					// Any status other than OK, such as an error status from the server, takes the
					// else branch.
					Status r = JsonResponseTranslator.toStatus(response);
					if(r == Status.OK) {
						Log.v(LOG_TAG,"Keep alive ok");
					} else {
						Log.e(LOG_TAG,"Unable to keep alive connection");
					}
				} catch (IOException e) {
					// Parse failures are logged here and not passed to any ErrorListener, so
					// callers never see them.
					Log.w(LOG_TAG,"Unable to keep alive connection", e);
				}
			}
		};
	}
	
	public static JsonRequest<String> create(String url, String token, String sessionId, int seconds, ErrorListener errorListener) {
		
		// seconds is handed to the translator as given; no range check is made here.
		String bodyRequest = JsonRequestTranslator.toKeepAliveRequest(token, sessionId, seconds);
		JsonRequest<String> r = new JsonRequest<String>(Method.POST, 
							    url, 
							    bodyRequest, 
							    getListener(), 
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
