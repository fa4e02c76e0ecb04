/*
 * Runs a daemon thread that posts a connection keep-alive through its own Volley queue every 15
 * seconds, while running and while a session id is set. KeepAliveRequestFactory builds each
 * request from the current ip, token and session id plus a 50-second server timeout. Only the
 * request's errors are observed: 403 and 419 hand over to client.got400status, and others are
 * logged. startThread and stop toggle running and interrupt the thread, which sleeps indefinitely
 * while stopped.
 */
package com.cisco.proximity.client;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.remoting.KeepAliveRequestFactory;
import com.cisco.proximity.client.util.TrustAllSSLHosts;
import com.cisco.splunk.Log;

import java.net.HttpURLConnection;

public class KeepAliveConnection implements Runnable {

    /**
     * The 15 s interval fits three posts, at 15, 30 and 45 s, into the 50 s value sent to the
     * server.
     */
    private final static int KEEP_ALIVE_INTERVAL_SECONDS = 15;
    private final static int KEEP_ALIVE_TIMEOUT_SECONDS_ON_SERVER = 50;

    private final static String LOG_TAG = "Alto " + KeepAliveConnection.class.getSimpleName();

    private volatile boolean running;
    private final RequestQueue queue;
    private Thread thread;
    private String sessionId;
    private String token;
    private String ip;
    private UltrasoundProximityClient client;

    public KeepAliveConnection(final Context context, UltrasoundProximityClient client) {
        this.client = client;
        queue = Volley.newRequestQueue(context, TrustAllSSLHosts.trustAllHosts());
        queue.getCache().clear();
        // running starts true, but nothing is posted until startThread creates the thread.
        running = true;
    }

    @Override
    public void run() {
        // While running, post a keep-alive every interval; when stopped, sleep until interrupted.
        while (true) {
            Log.i(LOG_TAG, "Started");
            while (running) {
                // With no session id yet nothing is posted, but the 15 s cadence continues, so
                // posting starts within one interval of setSessionId.
                if (sessionId != null && sessionId.length() > 0) {
                    final JsonRequest<?> r = KeepAliveRequestFactory.create(
                            Util.createUrl(ip),
                            token,
                            sessionId,
                            KEEP_ALIVE_TIMEOUT_SECONDS_ON_SERVER,
                            createErrorListener(client)
                    );

                    Log.d(LOG_TAG, "Posting connectionKeepAlive");
                    r.setShouldCache(false);

                    queue.add(r);
                }

                // An interrupt from startThread ends the wait early, so restarting while already
                // running sends an extra keep-alive at once.
                try {
                    Thread.sleep(KEEP_ALIVE_INTERVAL_SECONDS * 1000);
                } catch (final InterruptedException e) {}
            }

            Log.i(LOG_TAG, "Stopped");
            try {
                Thread.sleep(Integer.MAX_VALUE);
            } catch (final InterruptedException ignore) {}
        }
    }

    /**
     * Checks run in order: missing error, missing network response (such as a timeout or an
     * unreachable host), 403, then 419 for an expired token. Only the last two end the session,
     * through got400status.
     */
    private Response.ErrorListener createErrorListener(final UltrasoundProximityClient client) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                if (volleyError == null) {
                    Log.e(LOG_TAG, "ConnectionKeepAlive failed: VolleyError is null");
                } else if (volleyError.networkResponse == null) {
                    Log.e(LOG_TAG, "ConnectionKeepAlive failed: Network response is null");
                } else if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Log.e(LOG_TAG, "ConnectionKeepAlive failed: Got HTTP " + HttpURLConnection.HTTP_FORBIDDEN);
                    client.got400status();
                } else if (volleyError.networkResponse.statusCode == 419) {
                    Log.e(LOG_TAG, "ConnectionKeepAlive failed: Got HTTP 419. Token expired");
                    client.got400status();
                } else {
                    Log.e(LOG_TAG, "ConnectionKeepAlive failed: " + Util.volleyErrorToString(volleyError));
                }
            }
        };
    }

    public synchronized void stop() {
        running = false;

        // Cancels every request on this queue, including any keep-alive still waiting for an
        // answer.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(final Request<?> request) {
                return true;
            }
        });

        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized void startThread() {
        running = true;
        // The thread is created once; later calls only wake it.
        if (thread == null) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.setName("AltoKeepAliveConnection runner");
            thread.start();
        } else {
            thread.interrupt();
        }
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
