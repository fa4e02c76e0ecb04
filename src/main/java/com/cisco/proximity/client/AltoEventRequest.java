/*
 * Builds the long-poll request for feedback events and the listener that turns its answer into
 * calls on the proximity client. getRequest posts a body produced by JsonRequestTranslator and
 * parses the reply into a JSONArray on the network thread. getListener walks that array and
 * dispatches each event by the first key it recognises. Both the listener and the parse-failure
 * path call setResultReadyDoOver on the streamer, which is what lets it post the next poll.
 */
package com.cisco.proximity.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.translators.JsonRequestTranslator;
import com.cisco.splunk.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltoEventRequest {
    /*
    Parsing of feedback events
     */
    private static final String LOG_TAG = "Alto " + AltoEventRequest.class.getSimpleName();
    private AltoEventRequest() { }

    /**
     * Each array element must hold an "event" object. Keys are tested in a fixed order and only
     * the first match is acted on, so an event carrying two keys fires one callback. A
     * JSONException skips the remaining elements, but the streamer is still re-armed afterwards.
     */
    public static Response.Listener<JSONArray> getListener(final UltrasoundProximityClient client, final AltoFeedbackStreamer altoFeedbackStreamer) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                try {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject event = jsonArray.getJSONObject(i).getJSONObject("event");
                        if (event.has("presentationStatus")) {
                            final boolean presenting = event.getJSONObject("presentationStatus").getBoolean("presenting");
                            client.firePresentationStateChanged(presenting);
                        } else if (event.has("callStatusChanged")) {
                            client.callStatusChanged();
                        } else if (event.has("liveSnapshotAvailable")) {
                            final String snapshotId;
                            // A JSON null reaches the client as null rather than as the string
                            // "null".
                            if (event.isNull("liveSnapshotAvailable")) {
                                snapshotId = null;
                            } else {
                                snapshotId = event.getString("liveSnapshotAvailable");
                            }
                            client.fireSnapshotAvailable(snapshotId);
                        } else if (event.has("micMuted")) {
                            // Compared as text, so a boolean true or the string "true" means muted
                            // and any other value means unmuted.
                            final boolean muted = event.getString("micMuted").equals("true");
                            client.getSessionLogger().notifyGotMuteEvent();
                            client.fireMuteStateChanged(muted);
                        } else if (event.has("serviceAvailabilityChanged")) {
                            client.serviceAvailabilityChanged();
                        } else if (event.has("audioVolume")) {
                            final int volume = Integer.parseInt(event.getString("audioVolume"));
                            client.fireVolumeChanged(volume);
                        } else {
                            Log.i(LOG_TAG, "Unexpected event: " + event.toString());
                        }
                    }
                } catch (final JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse result: " + e.toString(), e);
                }
                altoFeedbackStreamer.setResultReadyDoOver();
            }
        };
    }

    public static JsonRequest<JSONArray> getRequest(final String url, final String token, final String sessionId,
                                                    final Response.Listener<JSONArray> listener,
                                                    final Response.ErrorListener errorListener,
                                                    final AltoFeedbackStreamer altoFeedbackStreamer) {
        final String bodyRequest = JsonRequestTranslator.toGetFeedbackEventsRequestString(token, sessionId);
        return new JsonRequest<JSONArray>(Request.Method.POST, url, bodyRequest, listener, errorListener) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                String parsed = Util.networkResponseToString(response);

                if (!parsed.isEmpty()) {
                    Log.v(LOG_TAG, "Got events: \"" + parsed + "\"");
                }

                try {
                    // An empty body means no events and becomes an empty array rather than a parse
                    // error.
                    if (parsed.isEmpty()) {
                        parsed = "[]";
                    }
                    return Response.success(new JSONArray(parsed), HttpHeaderParser.parseCacheHeaders(response));
                } catch (final JSONException e) {
                    Log.e("AltoEventRequest", "Failed here: " + e.toString(), e);
                    // A reply holding an HTML document instead of JSON disconnects the whole
                    // client and shows a long toast.
                    if (vegaHasCrashed(e)) {
                        AltoApplication.getClient().disconnect();
                        final Context context = AltoApplication.getAltoApplicationContext();
                        final int duration = Toast.LENGTH_LONG;
                        // parsing runs on a network thread; the toast is shown on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                final Toast toast = Toast.makeText(context, "Video System crashed, disconnecting", duration);
                                toast.show();
                            }
                        });
                    }
                    altoFeedbackStreamer.setResultReadyDoOver();
                    return Response.error(new VolleyError(response));
                }
            }
        };
    }

    /**
     * Looks for "<!DOCTYPE", the opening of an HTML document, anywhere in the exception's text.
     */
    private static boolean vegaHasCrashed(JSONException e) {
        return e.toString().contains("<!DOCTYPE");
    }

}
