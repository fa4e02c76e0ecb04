/*
 * Runs an HTTPS session with an endpoint at a given IP through one Volley request queue. connect
 * first fetches the system name, then posts initConnection; that yields a session id, starts the
 * feedback streamer and keep-alive helpers, and 1.9 s later marks the client connected. Every
 * later call-control, volume, presentation and status method goes through executeRequest, which
 * builds its request from the shared tpIP, token and sessionId fields, so connect and the init
 * reply must have set them first. Results reach per-call listeners or the
 * UltrasoundProximityClient as events. Failed setup steps are retried on short-lived threads and,
 * once those run out, end in disconnect, which clears the session state and replaces the helpers.
 */
package com.cisco.proximity.client;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.alto.client.update.Version;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.protocol2.response.ContactSearchStatusResponse;
import com.cisco.proximity.client.protocol2.response.DialStatusResponse;
import com.cisco.proximity.client.protocol2.response.DisconnectAllStatusResponse;
import com.cisco.proximity.client.protocol2.response.DisconnectStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetCallStatusStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetMuteStatusStatusResponse;
import com.cisco.proximity.client.protocol2.response.GetSystemNameStatusResponse;
import com.cisco.proximity.client.protocol2.response.HistoricSnapshotsStatusResponse;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.MuteStatusResponse;
import com.cisco.proximity.client.protocol2.response.PresentImageStatusResponse;
import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;
import com.cisco.proximity.client.protocol2.response.Status;
import com.cisco.proximity.client.protocol2.response.StopPresentationStatusResponse;
import com.cisco.proximity.client.remoting.AltoDialRequest;
import com.cisco.proximity.client.remoting.AnswerCallRequestFactory;
import com.cisco.proximity.client.remoting.CallStatusRequest;
import com.cisco.proximity.client.remoting.ClientRequest;
import com.cisco.proximity.client.remoting.ContactSearchRequestFactory;
import com.cisco.proximity.client.remoting.DeclineCallRequestFactory;
import com.cisco.proximity.client.remoting.DecreaseVolumeRequestFactory;
import com.cisco.proximity.client.remoting.DisconnectAllRequestFactory;
import com.cisco.proximity.client.remoting.DisconnectRequestFactory;
import com.cisco.proximity.client.remoting.EndConnectionRequestFactory;
import com.cisco.proximity.client.remoting.HistoricSnapshotsRequestFactory;
import com.cisco.proximity.client.remoting.IncreaseVolumeRequestFactory;
import com.cisco.proximity.client.remoting.InitConnectionRequest;
import com.cisco.proximity.client.remoting.MuteRequestFactory;
import com.cisco.proximity.client.remoting.MuteStatusRequest;
import com.cisco.proximity.client.remoting.PresentImageRequest;
import com.cisco.proximity.client.remoting.SendDTMFRequestFactory;
import com.cisco.proximity.client.remoting.ServiceAvailabilityRequestFactory;
import com.cisco.proximity.client.remoting.SetVolumeRequestFactory;
import com.cisco.proximity.client.remoting.StopPresentationRequest;
import com.cisco.proximity.client.remoting.SystemNameRequest;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.proximity.client.util.TrustAllSSLHosts;
import com.cisco.splunk.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class HttpsProximityAPIClient {

    /**
     * Milliseconds that DelayedFireConnectionOk waits after a successful init before it sets
     * connected and fires connectionOk.
     */
    public static final long DELAYED_CONNECTION = 1900;
    /**
     * Retry counts start at 0. The system-name and init steps compare with <, giving three
     * attempts (counts 0, 1, 2) before disconnect. Snapshot downloads compare with >, giving each
     * id four attempts (counts 0 to 3) before it is dropped.
     */
    private static final int RETRY_COUNT_THRESHOLD = 3;

    private final static String LOG_TAG = "Alto " + HttpsProximityAPIClient.class.getSimpleName();
    private final static String LOG_TAG_PROTOCOL = "Alto Protocol " + HttpsProximityAPIClient.class.getSimpleName();

    /**
     * Single Volley queue that every request and snapshot download is added to; it is built in the
     * constructor with the SSL setup returned by TrustAllSSLHosts.
     */
    private final RequestQueue queue;

    /**
     * displayName, version and deviceType are fixed at construction and are only passed on in the
     * initConnection request.
     */
    private final String displayName;

    private final String version;

    private final String deviceType;
    /**
     * Address, token and session id that executeRequest reads when it builds each request. tpIP
     * and token come from connect, sessionId from the init reply, and disconnect nulls all three.
     */
    private String tpIP;
    private String token;
    private String sessionId;
    /**
     * Set from the init reply and left as it is by disconnect. Below 4 it selects token-based
     * snapshot URLs and front-to-back order; from 4 up it selects the id-based URL and
     * back-to-front order.
     */
    private int apiVersion;

    /**
     * Null until init succeeds and null again after disconnect; while it is null the snapshot
     * chain stops, and the package-level downloadSnapshot throws.
     */
    private InitConnectionStatusResponse initConnectionInfo;

    private Context context;

    private final UltrasoundProximityClient ultrasoundProximityClient;

    /**
     * Both helpers are replaced with fresh instances in every disconnect, which is why they are
     * not final; setToken and the init callback always act on whichever instances are current.
     */
    private AltoFeedbackStreamer altoFeedbackStreamer;

    private KeepAliveConnection keepAliveConnection;

    /**
     * Thread that announces the connection. At most one is tracked: an older one is interrupted
     * when replaced, and the thread clears this field itself when it ends.
     */
    private DelayedFireConnectionOk delayedFire;

    /**
     * Becomes true only when DelayedFireConnectionOk finishes its wait, not when init succeeds;
     * disconnect resets it to false.
     */
    private boolean connected;

    /**
     * The cache is cleared up front, and each request also sets setShouldCache(false), so Volley
     * does not serve stored responses. The helpers are created without ip, token or session; the
     * init callback and setToken fill those in later.
     */
    public HttpsProximityAPIClient(final UltrasoundProximityClient ultrasoundProximityClient,
            final Context context) {

        this.ultrasoundProximityClient = ultrasoundProximityClient;
        this.context = context;
        queue = Volley.newRequestQueue(context, TrustAllSSLHosts.trustAllHosts());

        queue.getCache().clear();

        altoFeedbackStreamer = new AltoFeedbackStreamer(ultrasoundProximityClient, context);
        keepAliveConnection = new KeepAliveConnection(context, ultrasoundProximityClient);

        // get display name
        displayName = Util.getDisplayName(context);
        Log.d(LOG_TAG, "Display name: " + displayName);

        // get device type
        deviceType = Build.MANUFACTURER + " " + Build.MODEL;

        // get app version
        version = Version.getLocalVersion(context);
        Log.d(LOG_TAG, "Local version = " + version);
    }

    /**
     * Pairing entry point. Both arguments are required. An existing connection is first torn down
     * with an endConnection post. The new address and token are then stored, and the system-name
     * step starts the chain with retry count 0.
     */
    public void connect(final String tpIP, final String token) {

        if (tpIP == null) {
            String errorMessage = "Calling connect when tpIP is null.";
            throw new IllegalArgumentException(errorMessage);
        }

        if (token == null) {
            String errorMessage = "Calling connect when token is null.";
            throw new IllegalArgumentException(errorMessage);
        }

        // disconnect has to run before setTpIP and setToken for two reasons. Its endConnection
        // request is built from the old address, token and session. It also replaces the helpers,
        // so the token set afterwards reaches the fresh instances.
        if (connected) {
            disconnect(true, false);
        }

        Log.i(LOG_TAG, "Connecting to IP=<sha1>" + tpIP + "</sha1>");

        setTpIP(tpIP);
        setToken(token);
        doGetSystemName(0);
    }

    /**
     * Single system-name query for an address without pairing: no token is used, and no retry or
     * init follows. It still overwrites tpIP, which later requests build their URL from.
     */
    public void getSystemNameUnpaired(final String ip) {

        Log.i(LOG_TAG, "Getting system name from: IP=<sha1>" + ip + "</sha1>");
        setTpIP(ip);

        executeRequest(ClientRequest.systemName, new ResultHandler<GetSystemNameStatusResponse>() {
            @Override
            public void result(GetSystemNameStatusResponse result) {
                ultrasoundProximityClient.fireSystemNameOk(ip, result.getSystemName());
                Log.v(getClass().getName(), "getSystemNameUnpaired() returned ok");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(LOG_TAG, "getSystemNameUnpaired failed: " + Util.volleyErrorToString(volleyError));
                ultrasoundProximityClient.fireSystemNameFailed(ip);
            }
        });
    }

    /**
     * First step of connect. On success it reports the name and moves on to initConnection with a
     * fresh count, but only while the client status is ENABLED. On failure it reports the failure
     * and hands retryCount + 1 to retryGetSystemName.
     */
    private void doGetSystemName(final int retryCount) {

        Log.i(LOG_TAG, "Getting system name from: IP=<sha1>" + this.getTpIP() + "</sha1>");

        executeRequest(ClientRequest.systemName, new ResultHandler<GetSystemNameStatusResponse>() {
            @Override
            public void result(GetSystemNameStatusResponse result) {
                ultrasoundProximityClient.fireSystemNameOk(getTpIP(), result.getSystemName());
                Log.v(getClass().getName(), "GetSystemName() returned ok");

                // if state is not ENABLED we do not connect
                if (ultrasoundProximityClient.getClientStatus() == ProximityClientStatus.ENABLED) {
                    doInitConnection(0);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(LOG_TAG, "Get system name failed: " + Util.volleyErrorToString(volleyError) + " retryCount " + retryCount);
                ultrasoundProximityClient.fireSystemNameFailed(getTpIP());
                retryGetSystemName(retryCount + 1);
            }
        });
    }

    /**
     * Trace: the attempt with count 0 fails, so count 1 waits 1 s on a new thread and tries again,
     * as does count 2. Count 3 takes the else branch and disconnects with restart set, so there
     * are three attempts in all. The wait runs on its own thread rather than inside the error
     * callback that called this; an interrupt only cuts the wait short.
     */
    private void retryGetSystemName(final int retryCount) {

        if (retryCount < RETRY_COUNT_THRESHOLD) {
            ultrasoundProximityClient.fireSystemNameRetrying(tpIP);

            Thread thread = new Thread("RetryGetSystemName") {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // OK
                    }
                    doGetSystemName(retryCount);
                }
            };

            thread.start();
        } else {
            disconnect(false, true);
        }
    }

    /**
     * Second step of connect. sendTime is used to log the round trip in seconds, for example 850
     * ms is logged as 0.85.
     */
    private void doInitConnection(final int retryCount) {
        Log.i(LOG_TAG, "Initializing connection to: IP=<sha1>" + getTpIP() + "</sha1>");

        final long sendTime = System.currentTimeMillis();

        executeRequest(ClientRequest.initConnection, new ResultHandler<InitConnectionStatusResponse>() {
            @Override
            public void result(InitConnectionStatusResponse result) {

                long passed = System.currentTimeMillis() - sendTime;
                Log.i(LOG_TAG, "method=\"initConnection\" elapsedTime=" + (passed / 1000.0));

                // Session id and init info are stored before anything below, because the helpers,
                // the snapshot fetches and every later request read them.
                setSessionId(result.getSessionId());
                setInitConnectionInfo(result);

                altoFeedbackStreamer.setIp(tpIP);
                altoFeedbackStreamer.setSessionId(sessionId);
                altoFeedbackStreamer.startThread();

                keepAliveConnection.setIp(tpIP);
                keepAliveConnection.setSessionId(sessionId);
                keepAliveConnection.startThread();

                // A delayed announcement left from an earlier init is interrupted, so only the
                // newest reply is reported as connectionOk.
                if (delayedFire != null) {
                    delayedFire.interrupt();
                }
                delayedFire = new DelayedFireConnectionOk(result);
                delayedFire.start();

                // fetchHistoricSnapshots reads apiVersion only when the ids reply is delivered
                // later, and by then apiVersion has been assigned at the end of this callback.
                fetchHistoricSnapshotsIds();

                ultrasoundProximityClient.callStatusChanged();
                // Mute status is requested only when the endpoint reports API version 2 or higher.
                if (result.getApiVersion() > 1) {
                    ultrasoundProximityClient.getMuteStatus();
                }

                ultrasoundProximityClient.fireServiceAvailabilityChanged(result.isCallControlEnabled(), result.isContentShareToClientEnabled(), result.isContentShareFromClientEnabled());

                apiVersion = result.getApiVersion();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The raw response text is logged. If it contains the endpoint's "Connection count
                // exceeded" message, a long toast is also shown before the retry is scheduled.
                String msg = Util.networkResponseToString(volleyError.networkResponse);
                Log.e(LOG_TAG, "InitConnection failed: " + msg);
                ultrasoundProximityClient.fireConnectionFailed(getTpIP());

                if (msg.contains("Connection count exceeded")) {
                    Toast.makeText(context, "Connection count exceeded, no more clients allowed.", Toast.LENGTH_LONG).show();
                }
                retryInitConnection(retryCount + 1);
            }
        });
    }

    /**
     * Asks the endpoint for the ids of earlier snapshots and hands the list on. A failed request
     * only logs, so no historic snapshots are downloaded after that init.
     */
    private void fetchHistoricSnapshotsIds() {

        executeRequest(ClientRequest.historicSnapshots, new ResultHandler<HistoricSnapshotsStatusResponse>() {
            @Override
            public void result(HistoricSnapshotsStatusResponse result) {
                fetchHistoricSnapshots(result.getIds());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(LOG_TAG, "getHistoricSnapshotIds failed: " + Util.networkResponseToString(volleyError.networkResponse));
            }
        });

    }

    private void fetchHistoricSnapshots(final List<String> ids) {

        Log.d(LOG_TAG, "Got snapshots ids: " + ids);

        fetchHistoricSnapshots(ids, 0);
    }


    /**
     * Downloads the listed snapshots one at a time; each download starts from the callback of the
     * previous one. Each call works on its own copy, so removing an id never changes the list a
     * pending callback holds. Below API 4 ids are taken from the front, otherwise from the back:
     * for ids [a, b, c] the order is a, b, c or c, b, a. An empty list, or initConnectionInfo
     * being null after a disconnect, ends the chain.
     */
    private void fetchHistoricSnapshots(final List<String> ids, final int retryCount) {

        final List<String> copy = new ArrayList<>(ids);

        // Trace for one id that keeps failing: counts 0, 1, 2 and 3 each make an attempt. Count 4
        // exceeds the threshold, so that id is dropped and the rest start over at count 0.
        if (retryCount > RETRY_COUNT_THRESHOLD) {
            if (!copy.isEmpty()) {
                // drop the snapshot that is being retried, which depends on the API version
                String id = copy.remove(apiVersion < 4 ? 0 : copy.size() - 1);
                Log.i(LOG_TAG, "Gave up retrying for historic snapshot: " + id);
            }
            // the next snapshot gets its own retries
            fetchHistoricSnapshots(copy, 0);
            return;
        }

        if (!copy.isEmpty() && initConnectionInfo != null) {
            String id;
            String url;

            if (apiVersion < 4) {
                id = copy.get(0);
                // The older scheme fills both [TOKEN] and [ID] in the historic prefix; the newer
                // one fills only [ID] in the snapshot URL.
                url = initConnectionInfo.getHistoricSnapshotUrlPrefix().replaceAll("\\[TOKEN\\]", token).replaceAll("\\[ID\\]", id);
            } else {
                id = copy.get(copy.size() - 1);
                url = initConnectionInfo.getSnapshotUrl().replaceAll("\\[ID\\]", id);
            }


            // The private overload is used with the URL built here. The package-level
            // downloadSnapshot would pick the live snapshot URL for API versions below 4.
            downloadSnapshot(id, new SnapshotDownloadResultListener() {
                @Override
                public void ok(JpegImage image) {

                    Log.i(LOG_TAG, "Downloaded historic snapshot: " + id);
                    ultrasoundProximityClient.fireHistoricSnapshotDownloaded(image);

                    // try to fetch next snapshot if any
                    if (apiVersion < 4) {
                        copy.remove(0);
                    } else {
                        copy.remove(copy.size() - 1);
                    }
                    fetchHistoricSnapshots(copy, 0);
                }

                @Override
                public void error(String errorMessage) {
                    Log.i(LOG_TAG, "Downloaded historic snapshot failed: " + errorMessage);
                    fetchHistoricSnapshots(copy, retryCount + 1);
                }
            }, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    // A null error ends the whole chain without a retry.
                    if (volleyError == null) {
                        Log.e(LOG_TAG, "VolleyError is null");
                        return;
                    }
                    if (volleyError.networkResponse == null) {
                        // A timeout or a failed connection: try again, as for other errors
                        Log.e(LOG_TAG, "volleyError.networkResponse is null");
                        fetchHistoricSnapshots(copy, retryCount + 1);
                        return;
                    }

                    int statusCode = volleyError.networkResponse.statusCode;
                    // A 403 or 404 ends the chain itself, not just this id, so ids still left in
                    // the copy are never fetched.
                    if ((statusCode != HttpURLConnection.HTTP_NOT_FOUND) && (statusCode != HttpURLConnection.HTTP_FORBIDDEN)) {
                        // Some other error, so try again immediately
                        Log.e(LOG_TAG, "Downloaded historic snapshot failed: " + Util.volleyErrorToString(volleyError));
                        fetchHistoricSnapshots(copy, retryCount + 1);
                    } else {
                        // Not found or forbidden: retrying the same image makes no sense, so stop.
                        Log.d(LOG_TAG, "Stopping historic snapshot download due to 404 or 403: " + Util.volleyErrorToString(volleyError));
                    }
                }
            });
        }
    }

    /**
     * Same three-attempt scheme as retryGetSystemName, but with a 5 s wait. If the client status
     * is no longer ENABLED after the wait, no further attempt is made, and disconnect is not
     * called on that path either.
     */
    private void retryInitConnection(final int retryCount) {

        if (retryCount < RETRY_COUNT_THRESHOLD) {
            ultrasoundProximityClient.fireConnectionRetrying(tpIP);

            Thread thread = new Thread("RetryInitConnection") {
                @Override
                public void run() {
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        // OK
                    }

                    // if state is not ENABLED we do not connect
                    if (ultrasoundProximityClient.getClientStatus() == ProximityClientStatus.ENABLED) {
                        doInitConnection(retryCount);
                    }
                }
            };

            thread.start();
        } else {
            disconnect(false, true);
        }
    }

    private void executeRequest(ClientRequest request, ResultHandler<?> resultHandler, Response.ErrorListener errorListener) {
        executeRequest(request, resultHandler, errorListener, null);
    }

    /**
     * Builds one request for the given ClientRequest from the current tpIP, token and sessionId,
     * and queues it; the reply arrives later through the handler and listener. parameter carries
     * the request-specific value: the dial target, call id, search text, base64 image,
     * "true"/"false" for mute, volume number or DTMF key. The other requests ignore it.
     */
    private void executeRequest(ClientRequest request, ResultHandler<?> resultHandler, Response.ErrorListener errorListener, String parameter) {

        JsonRequest<?> r = null;

        final String url = Util.createUrl(tpIP);

        // The casts of resultHandler are unchecked, so the compiler does not catch a mismatch;
        // each caller must pass a handler whose type matches the response class of the request it
        // names.
        switch (request) {
            case systemName:
                ResultHandler<GetSystemNameStatusResponse> resultHandlerForSystemName =
                        (ResultHandler<GetSystemNameStatusResponse>) resultHandler;
                Response.Listener<String> lSysName = SystemNameRequest.getListener(
                        resultHandlerForSystemName, errorListener);
                r = SystemNameRequest.getRequest(url, lSysName, errorListener);
                break;
            case initConnection:
                ResultHandler<InitConnectionStatusResponse> resultHandlerForInitConnection =
                        (ResultHandler<InitConnectionStatusResponse>) resultHandler;
                Response.Listener<String> lInitConnection = InitConnectionRequest.getListener(
                        resultHandlerForInitConnection, errorListener);
                r = InitConnectionRequest.getRequest(url, token, displayName, version, deviceType,
                        lInitConnection, errorListener);
                break;
            case callStatus:
                ResultHandler<GetCallStatusStatusResponse> resultHandlerForCallStatus =
                        (ResultHandler<GetCallStatusStatusResponse>) resultHandler;
                Response.Listener<String> lCallStatus = CallStatusRequest.getListener(
                        resultHandlerForCallStatus, errorListener);
                r = CallStatusRequest.
                        getRequest(url, token,
                                sessionId, lCallStatus, errorListener);
                break;
            case getMuteStatus:
                ResultHandler<GetMuteStatusStatusResponse> resultHandlerForMuteStatus =
                        (ResultHandler<GetMuteStatusStatusResponse>) resultHandler;
                Response.Listener<String> lMuteStatus = MuteStatusRequest.getListener(
                        resultHandlerForMuteStatus, errorListener);
                r = MuteStatusRequest.
                        getRequest(url, token,
                                sessionId, lMuteStatus, errorListener);
                break;
            case dial:
                Log.i(LOG_TAG, "EndpointControlAction=Dial");
                ResultHandler<DialStatusResponse> resultHandlerForDial =
                        (ResultHandler<DialStatusResponse>) resultHandler;
                Response.Listener<String> lDial = AltoDialRequest.getListener(
                        resultHandlerForDial, errorListener);
                r = AltoDialRequest.getRequest(url, token, sessionId, parameter, lDial, errorListener);
                break;
            case disconnectAll:
                Log.i(LOG_TAG, "EndpointControlAction=EndCall");
                ResultHandler<DisconnectAllStatusResponse> resultHandlerForDisconnectAll =
                        (ResultHandler<DisconnectAllStatusResponse>) resultHandler;

                // Factory-style requests take the handler directly and return a ready request,
                // whereas cases like systemName first turn the handler into a string listener.
                r = DisconnectAllRequestFactory.create(url, token, sessionId, resultHandlerForDisconnectAll, errorListener);
                break;
            case disconnect:
                Log.i(LOG_TAG, "EndpointControlAction=Disconnect");
                ResultHandler<DisconnectStatusResponse> resultHandlerForDisconnect =
                        (ResultHandler<DisconnectStatusResponse>) resultHandler;
                r = DisconnectRequestFactory.create(url, token, sessionId, parameter, resultHandlerForDisconnect, errorListener);
                break;
            case contactSearch:
                r = ContactSearchRequestFactory.create(url, token, sessionId,
                        parameter, (ResultHandler<ContactSearchStatusResponse>) resultHandler, errorListener
                );
                break;
            case historicSnapshots:
                r = HistoricSnapshotsRequestFactory.getRequest(url, token, sessionId, errorListener,
                        ((ResultHandler<HistoricSnapshotsStatusResponse>) resultHandler));
                break;
            // Mute, the volume requests, DTMF, answer, decline and endConnection are built from
            // the error listener alone; the result handler is not passed to their factories.
            case mute:
                r = MuteRequestFactory.getRequest(url, token, sessionId, errorListener, parameter);
                break;
            case presentImage:
                ResultHandler<PresentImageStatusResponse> resultHandlerForPresentImage =
                        (ResultHandler<PresentImageStatusResponse>) resultHandler;
                Response.Listener<String> lPresentImage = PresentImageRequest.getListener(
                        resultHandlerForPresentImage, errorListener);
                r = PresentImageRequest.
                        getRequest(url, token, sessionId, parameter, lPresentImage, errorListener);
                break;
            case stopPresentation:
                ResultHandler<StopPresentationStatusResponse> resultHandlerForStopPresentation =
                        (ResultHandler<StopPresentationStatusResponse>) resultHandler;
                Response.Listener<String> lStopPresentation = StopPresentationRequest.getListener(
                        resultHandlerForStopPresentation, errorListener);
                r = StopPresentationRequest.
                        getRequest(url, token, sessionId, lStopPresentation, errorListener);
                break;
            case increaseVolume:
                r = IncreaseVolumeRequestFactory.getRequest(url, token, sessionId, errorListener);
                break;
            case decreaseVolume:
                r = DecreaseVolumeRequestFactory.getRequest(url, token, sessionId, errorListener);
                break;
            case setVolume:
                r = SetVolumeRequestFactory.getRequest(url, token, sessionId, parameter, errorListener);
                break;
            case sendDTMF:
                r = SendDTMFRequestFactory.getRequest(url, token, sessionId, parameter, errorListener);
                break;
            case answerCall:
                r = AnswerCallRequestFactory.getRequest(url, token, sessionId, errorListener);
                break;
            case declineCall:
                r = DeclineCallRequestFactory.getRequest(url, token, sessionId, errorListener);
                break;
            case endConnection:
                r = EndConnectionRequestFactory.getRequest(url, token, sessionId, errorListener);
                break;
            case serviceAvailability:
                ResultHandler<ServiceAvailabilityResponse> resultHandlerForServiceAvailability =
                        (ResultHandler<ServiceAvailabilityResponse>) resultHandler;
                Response.Listener<String> listener = ServiceAvailabilityRequestFactory.getListener(resultHandlerForServiceAvailability, errorListener);
                r = ServiceAvailabilityRequestFactory.getRequest(url, token, sessionId, listener, errorListener);
                break;
            // An unknown request type queues nothing and calls neither the handler nor the error
            // listener, so the caller gets no callback at all.
            default:
                Log.e(LOG_TAG, "Error, default was hit with: " + request.toString());
                return;
        }

        // 13 second timeout, no retries
        r.setRetryPolicy(new DefaultRetryPolicy(13000, 0, 1.0F));
        // The retries in this class are done by hand in the retry methods, each as a new request,
        // on top of this per-request policy.
        r.setShouldCache(false);
        // The body is logged with line breaks replaced, so each request stays on one protocol log
        // line.
        Log.v(LOG_TAG_PROTOCOL, "Request: " + stripNewLine(new String(r.getBody())));
        queue.add(r);
    }

    /**
     * Tears down the current session. It stops and replaces both helpers, cancels a pending
     * announcement and optionally notifies the endpoint. It then clears the session fields and
     * fires disconnected with the old address and the restart flag. The retry methods call it with
     * false and true when their attempts run out; connect calls it with true and false before
     * reconnecting.
     */
    public void disconnect(boolean doDisconnect, final boolean restart) {

        Log.i(LOG_TAG, "Disconnecting from IP=<sha1>" + tpIP + "</sha1>");

        altoFeedbackStreamer.stop();
        keepAliveConnection.stop();

        // Fresh instances for the next connection
        altoFeedbackStreamer = new AltoFeedbackStreamer(ultrasoundProximityClient, context);
        keepAliveConnection = new KeepAliveConnection(context, ultrasoundProximityClient);

        // Interrupting the delayed thread during its 1.9 s wait stops it from setting connected
        // and firing connectionOk after this teardown.
        if (delayedFire != null) {
            delayedFire.interrupt();
        }

        // endConnection must be queued before the fields below are cleared, because executeRequest
        // reads tpIP, token and sessionId while it builds the request.
        if (doDisconnect) {
            endConnection();
        }

        sessionId = null;
        token = null;
        connected = false;
        initConnectionInfo = null;

        // tpIP is cleared only after fireDisconnected, so listeners receive the address that was
        // disconnected.
        ultrasoundProximityClient.fireDisconnected(tpIP, restart);

        tpIP = null;
    }

    private void endConnection() {
        Log.d(LOG_TAG, "Posting endConnection");
        executeRequest(ClientRequest.endConnection, new ResultHandler<Status>() {
            @Override
            public void result(Status result) {
                if (result == Status.OK) {
                    Log.i(LOG_TAG, "endConnection ok");
                } else {
                    Log.e(LOG_TAG, "endConnection failed");
                }
            }
        }, getErrorListener("endConnection failed", null));
    }

    public void setTpIP(final String tpIP) {
        this.tpIP = tpIP;
    }

    public String getTpIP() {
        return tpIP;
    }

    /**
     * Also pushes the token to the current streamer and keep-alive. Instances created later by
     * disconnect get a token only through a later call to this method.
     */
    public void setToken(final String token) {
        this.token = token;
        altoFeedbackStreamer.setToken(token);
        keepAliveConnection.setToken(token);
    }

    /**
     * DelayedFireConnectionOk calls this after its wait; disconnect writes the field directly.
     */
    public void setConnected(final boolean connected) {
        this.connected = connected;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * On an OK status the listener gets the call id the endpoint reports, and any other status
     * gives "Error". Transport failures come through getErrorListener. A null listener is allowed.
     */
    public void dial(final String contact, final DialResultListener listener) {

        logDial(contact);

        executeRequest(ClientRequest.dial, new ResultHandler<DialStatusResponse>() {
            @Override
            public void result(DialStatusResponse result) {
                if (listener != null) {
                    if (result.getStatus() == Status.OK) {
                        Log.v(getClass().getName(), "Dial ok");
                        listener.ok(result.getCallId());
                    } else {
                        listener.error("Error");
                    }
                }
            }
        }, getErrorListener("Dial failed", listener), contact);
    }

    /**
     * Logs the whole target and, when it contains "@", also the part after the first "@" as the
     * domain; for x@y the domain logged is y. number must not be null, or contains throws.
     */
    private void logDial(final String number) {
        Log.i(LOG_TAG, "DialingNumber=<sha1>" + number + "</sha1>");

        if (number.contains("@")) {
            Log.i(LOG_TAG, "DialingDomain=<sha1>" + number.substring(number.indexOf("@") + 1) + "</sha1>");
        }
    }

    /**
     * The Boolean is sent as lowercase text, "true" or "false"; a null argument throws in toString
     * before any request is built.
     */
    public void mute(final Boolean mute) {

        executeRequest(ClientRequest.mute, new ResultHandler<MuteStatusResponse>() {
            @Override
            public void result(MuteStatusResponse result) {
                Log.v(getClass().getName(), "Muting " + mute + " returned " + result.getStatus());
            }
        }, getErrorListener("Mute failed", null), mute.toString().toLowerCase());
    }

    public void increaseVolume() {
        executeRequest(ClientRequest.increaseVolume, new ResultHandler<Status>() {
            @Override
            public void result(Status result) {
                if (result == Status.OK) {
                    Log.i(LOG_TAG, "Increase volume ok");
                } else {
                    Log.e(LOG_TAG, "Increase volume failed");
                }
            }
        }, getErrorListener("Increase volume failed", null));

    }

    public void decreaseVolume() {
        executeRequest(ClientRequest.decreaseVolume, new ResultHandler<Status>() {
            @Override
            public void result(Status result) {
                if (result == Status.OK) {
                    Log.i(LOG_TAG, "Decrease volume ok");
                } else {
                    Log.e(LOG_TAG, "Decrease volume failed");
                }
            }
        }, getErrorListener("Decrease volume failed", null));
    }

    /**
     * The volume is sent as decimal text, for example 50 becomes "50"; no range is checked here.
     */
    public void setVolume(final int volume) {
        executeRequest(ClientRequest.setVolume, new ResultHandler<Status>() {
            @Override
            public void result(Status result) {
                if (result == Status.OK) {
                    Log.i(LOG_TAG, "Set volume ok");
                } else {
                    Log.e(LOG_TAG, "Set volume failed");
                }
            }
        }, getErrorListener("Set volume failed", null), Integer.toString(volume));
    }

    /**
     * Posts disconnectAll, which carries no call id, unlike disconnect(String, ...). A non-OK
     * status and a transport error both reach listener.error; a null listener is allowed.
     */
    public void disconnectAll(final ResultListener listener) {
        executeRequest(ClientRequest.disconnectAll, new ResultHandler<DisconnectAllStatusResponse>() {
            @Override
            public void result(DisconnectAllStatusResponse result) {
                if (result.getStatus() == Status.OK) {
                    Log.v(LOG_TAG, "Disconnect all ok");
                    if (listener != null) {
                        listener.ok();
                    }
                } else {
                    if (listener != null) {
                        listener.error("Error: Status was error");
                    }
                }
            }
        }, getErrorListener("Disconnect all failed", listener));
    }

    /**
     * Sends one call id as the request parameter and leaves this client's session fields
     * untouched; ending the session itself is disconnect(boolean, boolean).
     */
    public void disconnect(final String callId, final ResultListener listener) {

        executeRequest(ClientRequest.disconnect, new ResultHandler<DisconnectStatusResponse>() {
            public void result(DisconnectStatusResponse result) {
                if (result.getStatus() == Status.OK) {
                    Log.v(LOG_TAG, "Disconnect ok");
                    if (listener != null) {
                        listener.ok();
                    }
                } else {
                    if (listener != null) {
                        listener.error("Error: Status was error");
                    }
                }
            }
        }, getErrorListener("Disconnect failed", listener), callId);
    }

    /**
     * listener must be non-null: ok is called on success without a null check, while
     * getErrorListener tolerates null. ok receives the call statuses and the endpoint's maximum
     * number of calls.
     */
    public void getCallStatus(final CallStatusInfoResultListener listener) {
        executeRequest(ClientRequest.callStatus, new ResultHandler<GetCallStatusStatusResponse>() {
            public void result(GetCallStatusStatusResponse result) {
                listener.ok(result.getCallStatuses(), result.getMaxNumberOfCalls());
            }
        }, getErrorListener("Call Status failed", listener));
    }

    /**
     * As with getCallStatus, listener must be non-null for the success path; it receives the whole
     * availability reply.
     */
    public void getServiceAvailability(final ServiceAvailabilityResultListener listener) {
        executeRequest(ClientRequest.serviceAvailability, new ResultHandler<ServiceAvailabilityResponse>() {
            public void result(ServiceAvailabilityResponse result) {
                listener.ok(result);
            }
        }, getErrorListener("Service Availability failed", listener));
    }

    /**
     * listener must be non-null on success; it receives only the muted flag.
     */
    public void getMuteStatus(final MuteStatusResultListener listener) {
        executeRequest(ClientRequest.getMuteStatus, new ResultHandler<GetMuteStatusStatusResponse>() {
            public void result(GetMuteStatusStatusResponse result) {
                listener.ok(result.isMuted());
            }
        }, getErrorListener("Get mute status failed", listener));
    }

    /**
     * On OK the hits list goes to the listener, and the total-hit count is only logged. With a
     * null listener nothing is reported on success.
     */
    public void searchForContact(final String contact, final ContactResultListener listener) {
        executeRequest(ClientRequest.contactSearch, new ResultHandler<ContactSearchStatusResponse>() {
            @Override
            public void result(ContactSearchStatusResponse result) {
                if (listener != null) {
                    if (result.getStatus() == Status.OK) {
                        Log.e(LOG_TAG, "Contact search ok, hits: " + result.getTotalHits());
                        listener.ok(result.getHits());
                    } else {
                        Log.e(LOG_TAG, "Contact search error.");
                        listener.error("Error");
                    }
                }
            }
        }, getErrorListener("Contact search failed", listener), contact);
    }

    /**
     * Shared transport-error path. It logs the fixed message and, if a listener was given, passes
     * it the VolleyError's toString text. It is static, so it holds no reference to this client.
     */
    private static Response.ErrorListener getErrorListener(final String log, final ResultErrorListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(LOG_TAG, log);
                if (listener != null) {
                    listener.error(volleyError.toString());
                }
            }
        };
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Package-level entry for one snapshot; it throws when no init info is stored. Below API 4 it
     * uses the live snapshot URL with [TOKEN] filled in, so the id only labels the image. From 4
     * on, the id is put into the snapshot URL.
     */
    void downloadSnapshot(final String id,
                          final SnapshotDownloadResultListener listener,
                          final Response.ErrorListener errorListener) {
        if (initConnectionInfo == null) {
            throw new IllegalStateException("Unable to download snapshot when iniConnectionInfo is null");
        }
        String url;

        if (apiVersion < 4) {
            url = initConnectionInfo.getLiveSnapshotUrl().replaceAll("\\[TOKEN\\]", token);
        } else {
            url = initConnectionInfo.getSnapshotUrl().replaceAll("\\[ID\\]", id);
        }

        downloadSnapshot(id, listener, url, errorListener);
    }

    /**
     * Queues an image request carrying the token and session; the response bytes are wrapped with
     * the id in a JpegImage for the listener. Unlike executeRequest it sets no retry policy, so
     * Volley's default applies, and failures go only to errorListener.
     */
    private void downloadSnapshot(final String id,
                                  final SnapshotDownloadResultListener listener,
                                  final String url, final Response.ErrorListener errorListener) {

        JsonRequest<byte[]> request = AltoImageRequest.getRequest(url, token, sessionId, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                final JpegImage image = new JpegImage(id, response);
                listener.ok(image);

            }
        }, errorListener);

        request.setShouldCache(false);
        queue.add(request);

    }

    /**
     * Stores the init reply that the snapshot URLs are built from, then logs its system info.
     */
    void setInitConnectionInfo(InitConnectionStatusResponse initConnectionInfo) {
        this.initConnectionInfo = initConnectionInfo;
        logInitConnectionInfo(initConnectionInfo);
    }

    /**
     * Builds one log line from result.systemInfo in the raw init reply, in the reply's field
     * order. uri is put inside sha1 tags, BYODConnections and presenting are renamed, a fixed set
     * of keys is quoted, and any other key is skipped. For apiVersion 4, a number, getTextValue
     * gives null, the int fallback gives "4", and apiVersion="4" is appended. Only a parse
     * IOException is caught; result.systemInfo is expected to be an object.
     */
    private void logInitConnectionInfo(InitConnectionStatusResponse result) {

        String jsonString = result.getJsonString();

        ObjectMapper om = new ObjectMapper();

        ObjectNode node;

        try {
            node = (ObjectNode) om.readValue(jsonString, JsonNode.class);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to parse and log init connection response. Error: " + e);
            return;
        }

        node = (ObjectNode) node.get("result");
        node = (ObjectNode) node.get("systemInfo");

        Iterator<Map.Entry<String, JsonNode>> iterator = node.getFields();

        String info = "Initialized connection to IP=<sha1>" + getTpIP() + "</sha1> ";

        while (iterator.hasNext()) {

            Map.Entry<String, JsonNode> entry = iterator.next();

            final String jsonKey = entry.getKey();
            String jsonValue = entry.getValue().getTextValue();

            if (jsonValue == null) {
                jsonValue = String.valueOf(entry.getValue().getIntValue());
            }

            switch (jsonKey) {
                case "uri":
                    info += " uri=<sha1>" + jsonValue + "</sha1>";
                    break;
                case "BYODConnections":
                    info += " connectionCount=" + jsonValue;
                    break;
                case "presenting":
                    info += " presentationRunning=" + jsonValue;
                    break;
                case "uuid":
                case "product":
                case "softwareVersion":
                case "apiVersion":
                case "demoMode":
                case "tokenLifetimeSec":
                case "currentTokenTimeLeftSec":
                case "callControlEnabled":
                case "contentShareFromClientEnabled":
                case "contentShareToClientEnabled":
                case "presenterReconnecting":
                case "connectedMonitors":
                    info += " " + jsonKey + "=" + "\"" + jsonValue + "\"";
                    break;
            }
        }

        // Log the domain
        info += " domain=<sha1>" + result.getDomain() + "</sha1>";

        Log.i(LOG_TAG, info);
    }

    /**
     * Each \n and each \r becomes one space, so a \r\n pair leaves two spaces.
     */
    private static String stripNewLine(String text) {
        return text.replaceAll("\n", " ").replaceAll("\r", " ");
    }

    /**
     * Waits DELAYED_CONNECTION ms after a successful init, then marks the client connected and
     * fires connectionOk with the stored reply. An interrupt during the wait, from a newer init or
     * from disconnect, ends it without doing either.
     */
    private class DelayedFireConnectionOk extends Thread {

        private InitConnectionStatusResponse result;

        public DelayedFireConnectionOk(InitConnectionStatusResponse result) {
            this.result = result;
        }

        @Override
        public void run() {
            try {
                sleep(DELAYED_CONNECTION);
                setConnected(true);
                ultrasoundProximityClient.fireConnectionOk(tpIP, result);
            } catch (InterruptedException e) {
                // ok
                return;
            } finally {
                // The shared field is cleared only if it still points at this thread, so a newer
                // thread stored by a later init is not dropped.
                if (delayedFire == this) {
                    delayedFire = null;
                }
            }
        }
    }

    /**
     * Sends the image as the base64 string parameter. The listener, if given, gets ok on an OK
     * status and "Error" otherwise.
     */
    public void presentImage(final String base64EncodedImageString, final ResultListener listener) {
        Log.i(LOG_TAG, "Presenting image");
        executeRequest(ClientRequest.presentImage, new ResultHandler<PresentImageStatusResponse>() {
            public void result(PresentImageStatusResponse result) {
                if (listener != null) {
                    if (result.getStatus() == Status.OK) {
                        Log.v(LOG_TAG, "presentImage ok");
                        listener.ok();
                    } else {
                        listener.error("Error");
                    }
                }
            }
        }, getErrorListener("presentImage failed", listener), base64EncodedImageString);
    }

    public void stopPresentation(final ResultListener listener) {
        Log.i(LOG_TAG, "Stopping presentation");
        executeRequest(ClientRequest.stopPresentation, new ResultHandler<StopPresentationStatusResponse>() {
            public void result(StopPresentationStatusResponse result) {
                if (listener != null) {
                    if (result.getStatus() == Status.OK) {
                        Log.v(getClass().getName(), "stopPresentation ok");
                        listener.ok();
                    } else {
                        listener.error("Error");
                    }
                }
            }
        }, getErrorListener("stopPresentation failed", listener));
    }

    /**
     * The key string is sent as the request parameter; the listener is wired to transport errors
     * through getErrorListener.
     */
    public void sendDTMF(String key, final ResultListener listener) {
        executeRequest(ClientRequest.sendDTMF, new ResultHandler<DialStatusResponse>() {
            @Override
            public void result(DialStatusResponse result) {
                if (listener != null) {
                    if (result.getStatus() == Status.OK) {
                        Log.v(getClass().getName(), "DTMF ok");
                        listener.ok();
                    } else {
                        listener.error("Error");
                    }
                }
            }
        }, getErrorListener("DTMF failed", listener), key);
    }

    /**
     * The listener is used only for transport errors, through getErrorListener.
     */
    public void answerCall(final ResultListener listener) {
        executeRequest(ClientRequest.answerCall, new ResultHandler<Object>() {
            public void result(Object result) {
                // result is not checked
            }
        }, getErrorListener("Answer call failed", listener));
    }

    /**
     * As with answerCall, the listener only receives transport errors.
     */
    public void declineCall(final ResultListener listener) {
        executeRequest(ClientRequest.declineCall, new ResultHandler<Object>() {
            public void result(Object result) {
                // result is not checked
            }
        }, getErrorListener("Decline call failed", listener));
    }

    /**
     * 0 until the first init reply, and it keeps its value after disconnect.
     */
    public int getApiVersion() {
        return apiVersion;
    }

    /**
     * True from a successful init until disconnect nulls the session id.
     */
    boolean hasSession() {
        return sessionId != null;
    }
}
