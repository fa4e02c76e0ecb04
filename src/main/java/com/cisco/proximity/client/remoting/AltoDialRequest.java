/*
 * Builds a Volley POST that asks for a dial to an address, plus a listener that turns the reply
 * into a DialStatusResponse. Callers build the listener with getListener and pass it into
 * getRequest. The request delivers the body as a raw string, and the listener parses it
 * afterwards. A parse failure goes to the same ErrorListener that receives network errors, so
 * callers handle both in one place.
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
import com.cisco.proximity.client.protocol2.response.DialStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

import java.io.IOException;

public class AltoDialRequest {

	/**
	 * The tag is a fixed prefix plus the simple class name, so log lines read "Alto
	 * AltoDialRequest".
	 */
	private final static String LOG_TAG = "Alto " + AltoDialRequest.class.getSimpleName();
	
	private AltoDialRequest() {

	}

	public static Listener<String> getListener(final ResultHandler<DialStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					DialStatusResponse dialResponse = JsonResponseTranslator.toDialResponse(response);
					resultHandler.result(dialResponse);
				} catch (IOException e) {
					// The IOException is wrapped in a VolleyError so a malformed reply reaches the
					// caller like a network failure; resultHandler is not called in that case.
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, final String address, Listener<String> lDial, ErrorListener errorListener) {

		String bodyRequest = JsonRequestTranslator.toDialRequestString(token, sessionId, address);

		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, lDial, errorListener) {

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				Log.d(LOG_TAG, "Parsed: " + parsed );
				// The string is passed on unparsed, and the cache entry comes from the response
				// headers.
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};

		return request;
	}
}
