/*
 * Runs a daemon thread that keeps posting long-poll getFeedbackEvents requests while started and
 * while a session id is set. It posts the next request only after the previous one was answered or
 * failed. The thread sleeps indefinitely and is woken by interrupts from startThread, stop and
 * setResultReadyDoOver; the resultReadyDoOver flag decides whether a wake-up posts a request. The
 * flag is cleared on posting and set again by AltoEventRequest's listener and parser, or by
 * handleError either at once or after 2 s.
 */
package com.cisco.proximity.client;

import android.content.Context;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.util.TrustAllSSLHosts;
import com.cisco.splunk.Log;

import org.json.JSONArray;

import java.net.HttpURLConnection;

final class AltoFeedbackStreamer implements Runnable {

    private static final String LOG_TAG = "Alto " + AltoFeedbackStreamer.class.getSimpleName();

    private final UltrasoundProximityClient client;
    private volatile boolean running;
    private final RequestQueue queue;
    private Thread thread;
    private boolean resultReadyDoOver;
    private String sessionId;
    private String token;
    private String ip;

    public AltoFeedbackStreamer(final UltrasoundProximityClient client, final Context context) {
        this.client = Util.notNull(client);
        queue = Volley.newRequestQueue(context, TrustAllSSLHosts.trustAllHosts());
        // The cache is cleared once at construction, and each request also disables caching.
        queue.getCache().clear();
    }

    @Override
    public void run() {
        resultReadyDoOver = true;
        // The thread sleeps until it is interrupted, then checks whether a new request can be posted.
        while (true) {
            Log.d(LOG_TAG, "Started");
            while (running) {
                if (sessionId != null && sessionId.length() > 0) {
                    if (resultReadyDoOver) {
                        // In case the previous call to getFeedbackEvents was never answered or failed, we have a flag
                        // that must be true to enable a new call. Also, resultReadyDoOver gets marked true when
                        // run is first started.
                        resultReadyDoOver = false;

                        final Response.Listener<JSONArray> l = AltoEventRequest.getListener(client, this);
                        final JsonRequest<JSONArray> r = AltoEventRequest.getRequest(Util.createUrl(ip), token, sessionId, l, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                handleError(error);
                            }
                        }, this);

                        Log.d(LOG_TAG, "posting getFeedbackEvents");
                        // We are doing a long poll here, time out must be set accordingly
                        final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                                // Don't retry
                                13000, 0, 1);
                        r.setRetryPolicy(retryPolicy);
                        // Important!! Disable caching
                        r.setShouldCache(false);

                        queue.add(r);
                    }
                }

                // Any interrupt ends the sleep; if the flag is not set, the loop simply goes back
                // to sleep without posting.
                try {
                    Thread.sleep(Integer.MAX_VALUE);
                } catch (final InterruptedException e) {
                }
            }

            // Reached once stop clears running; the next startThread interrupt re-enters the inner
            // loop.
            Log.d(LOG_TAG, "Stopped");
            try {
                Thread.sleep(Integer.MAX_VALUE);
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * A null response or 204 means the poll ended without content, so a retry follows after 2000
     * ms. A status of 400 or above hands over to client.got400status and leaves the flag cleared,
     * so no further poll is posted from here. Any other status re-arms at once.
     */
    private void handleError(final VolleyError error) {
        final NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse == null || networkResponse.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Log.d(LOG_TAG, "GetFeedbackEvents Error: No response from server");
            setResultReadyDoOverDelayed(2000);
        } else {
            if (networkResponse.statusCode >= 400) {
                Log.w(LOG_TAG, "Got HTTP " + networkResponse.statusCode + ", Disconnecting...");
                client.got400status();
            } else {
                setResultReadyDoOver();
            }
            final String parsed = Util.networkResponseToString(networkResponse);
            Log.d(LOG_TAG, "GetFeedbackEvents Error: " + error.getMessage() + " Parsed: " + parsed + " Status code: " + networkResponse.statusCode);
            Log.e(LOG_TAG, "GetFeedbackEvents Error: " + error.getMessage() + " Status code: " + networkResponse.statusCode);
        }
    }

    private void setResultReadyDoOverDelayed(int time) {
        // new Handler() binds to the calling thread's Looper and needs one; Volley delivers error
        // callbacks on the main thread by default.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResultReadyDoOver();
            }
        }, time);
    }

    public synchronized void stop() {
        Log.d(LOG_TAG, "Stopping feedback streamer");
        running = false;

        // The filter accepts every request, so all pending and in-flight polls on this queue are
        // cancelled.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(final Request<?> request) {
                return true;
            }
        });

        // The interrupt wakes the thread so it leaves the inner loop and logs Stopped.
        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized void startThread() {
        Log.d(LOG_TAG, "Starting feedback streamer");
        running = true;

        // The thread is created once and reused; later starts only wake it.
        if (thread == null) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.setName("AltoFeedbackStreamer runner");
            thread.start();
        } else {
            thread.interrupt();
        }
    }

    /**
     * Requires startThread to have run first, since thread is dereferenced without a null check.
     */
    public void setResultReadyDoOver() {
        resultReadyDoOver = true;
        thread.interrupt();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

}
