/*
 * Builds a Volley POST that fetches past snapshots for a session and hands the parsed
 * HistoricSnapshotsStatusResponse to a ResultHandler. getRequest builds the listener itself from
 * the handler and error listener before creating the request. The raw reply string is parsed only
 * in that listener. A parse failure is reported to the ErrorListener that also receives network
 * errors.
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
import com.cisco.proximity.client.protocol2.response.HistoricSnapshotsStatusResponse;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.proximity.client.protocol2.translators.JsonResponseTranslator;
import com.cisco.proximity.client.util.ResultHandler;

import java.io.IOException;

public class HistoricSnapshotsRequestFactory {
	
	private HistoricSnapshotsRequestFactory() {

	}
	
	private static Listener<String> getListener(final ResultHandler<HistoricSnapshotsStatusResponse> resultHandler, final ErrorListener errorListener) {
		
		return new Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				try {
					// If the translator throws, the handler is skipped and the catch reports the
					// error instead.
					resultHandler.result(JsonResponseTranslator.toHistoricSnapshotsResponse(response));
				} catch (IOException e) {
					errorListener.onErrorResponse(new VolleyError(e));
				}
			}
		};
	}
	
	/**
	 * Note the argument order: errorListener comes before resultHandler here, the reverse of the
	 * other factories that take both.
	 */
	public static JsonRequest<String> getRequest(String url, String token, String sessionId, ErrorListener errorListener, ResultHandler<HistoricSnapshotsStatusResponse> resultHandler) {
		
		String bodyRequest = JsonRequestTranslator.toHistoricSnapshotRequest(token, sessionId);
		
		// The listener is built before the request so the same errorListener is shared by the
		// parse path and the network path.
		Listener<String> listener = getListener(resultHandler, errorListener);
		
		JsonRequest<String> request = new JsonRequest<String>(Method.POST, url, bodyRequest, listener, errorListener) {
			
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed = Util.networkResponseToString(response);
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};
		
		return request;
	}
}
