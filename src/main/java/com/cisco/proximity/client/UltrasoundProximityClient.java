/*
 * Connects the app to one video system found by ultrasound detection and relays call, volume, mute
 * and presentation commands to HttpsProximityAPIClient. Detection results arrive through
 * sparkDetected and systemDetected, which set clientStatus and start, refresh or drop the
 * connection. The API client reports back through the package-private fire methods and
 * setCallStatus, which update the cached state here and notify two listener lists. resetState
 * clears the per-pairing state and is shared by stop and disconnectFromPairedSystem.
 */
package com.cisco.proximity.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cisco.alto.client.dialer.RecentsController;
import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.alto.client.presentation.SharingCache;
import com.cisco.alto.client.presentation.SnapshotCache;
import com.cisco.alto.common.ServerAddress;
import com.cisco.alto.common.pairing.ConnectProperties;
import com.cisco.proximity.client.protocol2.response.CallStatus;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.protocol2.response.ServiceAvailabilityResponse;
import com.cisco.splunk.Log;
import com.cisco.splunk.SessionLogger;
import com.cisco.splunk.SessionLoggerImpl;

import java.util.ArrayList;
import java.util.List;

public class UltrasoundProximityClient implements ProximityClient {

    private static final String LOG_TAG = "Alto " + UltrasoundProximityClient.class.getSimpleName();

    private final HttpsProximityAPIClient httpsAPIClient;
    private final List<ProximityClientListener> proximityClientListeners;
    private final List<ProximityClientConnectionListener> proximityClientConnectionListeners;
    private final UltrasoundSystemFinder systemFinder;
    private final RecentsController recentsController;
    private final Context context;

    private SnapshotCache snapshotCache;
    private SharingCache sharingCache;
    private SessionLogger sessionLogger;

    // 999 means the system has not reported a call limit
    private int maxNumberOfCalls = 999;
    /**
     * Taken from the connection response in fireConnectionOk, then changed only by
     * firePresentationStateChanged; cleared by resetState.
     */
    private boolean presenting = false;
    /**
     * Flipped locally by toggleMute before the system answers, and overwritten by whatever
     * fireMuteStateChanged later reports.
     */
    private boolean mute;
    /**
     * Only fireVolumeChanged writes this, so setVolume and the increase/decrease calls do not
     * change getVolume until the system reports back.
     */
    private int volume;
    /**
     * The three availability flags start true, change only in fireServiceAvailabilityChanged, and
     * are kept across resetState.
     */
    private boolean callControlEnabled = true;
    private boolean contentShareToClient = true;
    private boolean contentShareFromClient = true;
    /**
     * Empty when no dial id is known; set by the dial success callback and cleared by
     * setCallStatus and the no-argument disconnectAll.
     */
    private String callId = "";
    /**
     * True from dial until the next call status update or a call disconnect request.
     */
    private boolean callConnecting;
    private ProximityClientStatus clientStatus;
    private String pairedSystemName;
    /**
     * Null means no call status list since the last reset; dial appends a placeholder entry with
     * id "0" and status DIALLING.
     */
    private List<CallStatusInfo> currentCallStatus;
    /**
     * Grows on answerCall and declineCall and is cleared only when a received call status list is
     * empty; resetState leaves it alone.
     */
    private List<CallStatusInfo> previouslyHandledCalls;
    /**
     * Non-null means a connection to this host has been started; systemDetected uses it to choose
     * between connecting, refreshing the token or switching systems.
     */
    private ConnectProperties pairedSystemIP;
    /**
     * Last token seen; in the non-enabled branch of systemDetected it also stops the system name
     * being fetched again for a repeated token.
     */
    private String token;
    /**
     * Set by fireConnectionOk and read by isTCVersion to decide whether the token timer runs.
     */
    private InitConnectionStatusResponse pairedSystemInfo;

    /**
     * One-shot timer: sleeps for the token lifetime, then forces a disconnect with restart; an
     * interrupt during the sleep cancels it.
     */
    private static class TokenExpiredThread extends Thread {

        private final int tokenLifetimeSec;
        private final UltrasoundProximityClient client;

        public TokenExpiredThread(int tokenLifetimeSec, UltrasoundProximityClient client) {
            this.tokenLifetimeSec = tokenLifetimeSec;
            this.client = client;
        }

        @Override
        public void run() {
            try {
                // Lifetime is in seconds, so 180 becomes a sleep of 180000 ms.
                sleep(tokenLifetimeSec * 1000);
                Log.i(LOG_TAG, "Disconnecting due to token expiring.");
                // Runs on this background thread, so the disconnect and resetState happen off the
                // thread that started the timer.
                client.disconnectFromPairedSystem(true, true);

            } catch (InterruptedException ignored) {
            }
        }

        /**
         * interrupt makes sleep throw InterruptedException, which run catches, so the thread ends
         * without disconnecting.
         */
        public void stopTimer() {
            Log.d(LOG_TAG, "Token timer stopping");
            this.interrupt();
        }
    }

    /**
     * Holds the latest timer so the next restart or resetState can interrupt it before it fires.
     */
    private TokenExpiredThread tokenExpiredThread;

    public UltrasoundProximityClient(Context context) {
        this.httpsAPIClient = new HttpsProximityAPIClient(this, context);
        this.proximityClientListeners = new ArrayList<>();
        this.proximityClientConnectionListeners = new ArrayList<>();
        systemFinder = new UltrasoundSystemFinder(this);

        this.snapshotCache = new SnapshotCache();
        this.sharingCache = new SharingCache();
        this.sessionLogger = new SessionLoggerImpl(context);

        // The snapshot cache is itself a listener, so it receives the same snapshot events as
        // other listeners; removeAllListeners removes it too.
        addProximityClientListener(snapshotCache);
        recentsController = new RecentsController(context);
        this.context = context;
        clientStatus = ProximityClientStatus.UNKNOWN;
        previouslyHandledCalls = new ArrayList<>();
    }

    @Override
    public void start() {
        Log.i(LOG_TAG, "Starting client");
        systemFinder.startSearching();
    }

    /**
     * The disconnect request is sent only when connected, but searching always stops and state is
     * always reset.
     */
    @Override
    public void stop(boolean restart) {
        if (isConnected()) {
            Log.i(LOG_TAG, "Stopping client");
            httpsAPIClient.disconnect(true, restart);
        }
        systemFinder.stopSearching();

        resetState();
    }

    @Override
    public SystemFinder getSystemFinder() {
        return systemFinder;
    }

    /**
     * First detection after UNKNOWN notifies listeners; a change between two known statuses
     * disconnects instead, which sets clientStatus back to UNKNOWN so the next detection reports
     * afresh.
     */
    @Override
    public void sparkDetected() {
        Log.d(LOG_TAG, "Spark system has been detected");
        final ProximityClientStatus oldStatus = clientStatus;
        clientStatus = ProximityClientStatus.SPARK;

        if (clientStatus != oldStatus) {
            if (oldStatus == ProximityClientStatus.UNKNOWN) {
                Log.d(LOG_TAG, "Triggering status change event");
                fireServiceStatusChange(clientStatus);
            } else {
                this.disconnectFromPairedSystem(true, true);
            }
        }
    }

    /**
     * Same status rule as sparkDetected. A disconnect here also nulls pairedSystemIP, so the next
     * ENABLED detection, from UNKNOWN, connects from scratch.
     */
    @Override
    public void systemDetected(String ip, String token, boolean disabled, boolean deactivated) {
        Log.d(LOG_TAG, "Token received");
        final ProximityClientStatus oldStatus = clientStatus;
        // disabled is checked first, so a system both disabled and deactivated counts as DISABLED.
        if (disabled) {
            clientStatus = ProximityClientStatus.DISABLED;
        } else if (deactivated) {
            clientStatus = ProximityClientStatus.DEACTIVATED;
        } else {
            clientStatus = ProximityClientStatus.ENABLED;
        }

        // After a disconnect here resetState has set clientStatus to UNKNOWN, so the ENABLED block
        // below is skipped; e.g. DISABLED then ENABLED disconnects, finds token null, and only
        // fetches the system name.
        if (clientStatus != oldStatus) {
            if (oldStatus == ProximityClientStatus.UNKNOWN) {
                Log.d(LOG_TAG, "Triggering status change event");
                fireServiceStatusChange(clientStatus);
            } else {
                this.disconnectFromPairedSystem(true, true);
            }
        }

        if (clientStatus == ProximityClientStatus.ENABLED) {
            if (pairedSystemIP == null) {
                Log.i(LOG_TAG, "Not connected to a system. Starting to connect");
                // Port 443 is fixed; only the host comes from detection.
                setPairedSystemIP(ConnectProperties.create(new ServerAddress(ip, 443)));
                // pairedSystemInfo is still null on a first connect, so setToken starts no timer
                // yet; fireConnectionOk starts it once the version is known.
                setToken(token);
                httpsAPIClient.connect(ip, token);
            } else if (ip.equals(pairedSystemIP.getServerAddress().getHost())) {
                Log.i(LOG_TAG, "Same system, new token");
                setToken(token);
                if (httpsAPIClient.hasSession()) {
                    sessionLogger.notifyNewToken();
                } else {
                    httpsAPIClient.connect(ip, token);
                }
            } else {
                Log.i(LOG_TAG, "Disconnecting current system and returning to pairing activity to start connection with new system");
                // Only the API client is disconnected here; resetState is not called, so
                // pairedSystemIP still holds the old host.
                httpsAPIClient.disconnect(true, true);
            }
            // Connection listeners hear of every enabled detection, including repeats from the
            // same host.
            for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
                l.systemDetected(ip);
            }
        } else {
            // token must be non-null here; the name lookup runs only when the token differs from
            // the last one seen.
            if (!token.equals(this.token)) {
                httpsAPIClient.getSystemNameUnpaired(ip);
                this.token = token;
            }
        }
    }

    /**
     * Clears both lists, including the snapshot cache registered in the constructor.
     */
    @Override
    public void removeAllListeners() {
        synchronized (proximityClientConnectionListeners) {
            proximityClientConnectionListeners.clear();
        }
        synchronized (proximityClientListeners) {
            proximityClientListeners.clear();
        }
    }

    /**
     * True when any entry is RINGING; false before any call status has arrived.
     */
    @Override
    public boolean isIncomingCallActive() {
        if (currentCallStatus == null) {
            return false;
        }
        for (CallStatusInfo callStatusInfo : currentCallStatus) {
            if (callStatusInfo.getCallStatus().equals(CallStatus.RINGING)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void answerCall() {
        // Expects a call status list to exist; every current entry, not only the ringing one, is
        // recorded as handled.
        previouslyHandledCalls.addAll(currentCallStatus);
        httpsAPIClient.answerCall(null);
    }

    @Override
    public void declineCall() {
        previouslyHandledCalls.addAll(currentCallStatus);
        httpsAPIClient.declineCall(null);
    }

    @Override
    public RecentsController getRecentsController() {
        return recentsController;
    }

    @Override
    public void toggleMute() {
        Log.i(LOG_TAG, "EndpointControlAction=Mute");
        // The local flag is flipped first and the request sends the new value, so two quick taps
        // send true then false.
        mute = !mute;
        httpsAPIClient.mute(mute);
    }

    @Override
    public void increaseVolume() {
        Log.i(LOG_TAG, "EndpointControlAction=VolumeUp");
        httpsAPIClient.increaseVolume();
        sessionLogger.notifyVolumeAdjusted();
    }

    @Override
    public void decreaseVolume() {
        Log.i(LOG_TAG, "EndpointControlAction=VolumeDown");
        httpsAPIClient.decreaseVolume();
        sessionLogger.notifyVolumeAdjusted();
    }

    /**
     * Only the request is sent; the volume field waits for fireVolumeChanged.
     */
    @Override
    public void setVolume(int volume) {
        Log.i(LOG_TAG, "EndpointControlAction=SetVolume");
        httpsAPIClient.setVolume(volume);
        sessionLogger.notifyVolumeAdjusted();
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public boolean isMuted() {
        return mute;
    }

    /**
     * The result arrives through the listener and is applied by fireMuteStateChanged; nothing is
     * returned.
     */
    @Override
    public void getMuteStatus() {
        Log.d(LOG_TAG, "Getting mute status");
        httpsAPIClient.getMuteStatus(new MuteStatusResultListener() {
            @Override
            public void ok(boolean muted) {
                Log.d(LOG_TAG, "getMuteStatus ok. muted = " + muted);
                fireMuteStateChanged(muted);
            }

            @Override
            public void error(String errorMessage) {
                Log.e(LOG_TAG, "Failed to get mute status: " + errorMessage);
            }
        });
    }

    /**
     * stop halts the finder, so searching is started again right after.
     */
    @Override
    public void disconnect() {
        stop(true);
        systemFinder.startSearching();
    }

    @Override
    public SessionLogger getSessionLogger() {
        return sessionLogger;
    }

    @Override
    public void dial(String number) {
        dial(number, number);
    }

    /**
     * When the limit is not reached, sends the dial request and at once adds a DIALLING
     * placeholder so setCallStatus can later judge the dial outcome.
     */
    @Override
    public void dial(String name, String number) {
        // With maxNumberOfCalls 3 and three entries in the list, only a toast is shown and nothing
        // is dialled.
        if (isCallCapacityReached()) {
            Toast.makeText(context, "Call capacity reached", Toast.LENGTH_LONG).show();
        } else {
            callConnecting = true;
            httpsAPIClient.dial(number, new DialResultListener() {
                @Override
                public void ok(String callId) {
                    Log.i(LOG_TAG, "Dial successful");
                    setCallId(callId);
                }

                @Override
                public void error(String errorMessage) {
                    Log.e(LOG_TAG, "Dial failed: " + errorMessage);
                    Toast.makeText(context, "Dial was not successful", Toast.LENGTH_LONG).show();
                }
            });
            if (currentCallStatus == null) {
                currentCallStatus = new ArrayList<>();
            }
            // Added whatever the request's outcome; the error callback does not remove it, and the
            // next setCallStatus replaces the whole list.
            currentCallStatus.add(new CallStatusInfo("0", CallStatus.DIALLING, name, number));
        }
    }

    /**
     * Sends the current callId, which is empty if the dial callback has not arrived or a status
     * update has cleared it.
     */
    @Override
    public void disconnectCall(ResultListener listener) {
        callConnecting = false;
        httpsAPIClient.disconnect(callId, listener);
    }

    @Override
    public void disconnectAll(ResultListener listener) {
        callConnecting = false;
        httpsAPIClient.disconnectAll(listener);
    }

    /**
     * Unlike the listener overload, this one also clears callId.
     */
    @Override
    public void disconnectAll() {
        callConnecting = false;
        httpsAPIClient.disconnectAll(null);
        callId = "";
    }

    @Override
    public void sendDTMF(String key) {
        httpsAPIClient.sendDTMF(key, null);
    }

    @Override
    public void searchForContact(String contact, ContactResultListener listener) {
        httpsAPIClient.searchForContact(contact, listener);
    }

    @Override
    public void presentImage(String base64EncodedImageString, ResultListener listener) {
        httpsAPIClient.presentImage(base64EncodedImageString, listener);
    }

    @Override
    public void presentImage(String base64EncodedImageString) {
        httpsAPIClient.presentImage(base64EncodedImageString, null);
    }

    /**
     * The sharing cache is cleared before the result arrives, so isPresentingImage turns false at
     * once.
     */
    @Override
    public void stopPresentation(ResultListener listener) {
        httpsAPIClient.stopPresentation(listener);
        sharingCache.clear();
    }

    @Override
    public void stopPresentation() {
        httpsAPIClient.stopPresentation(null);
        sharingCache.clear();
    }

    /**
     * Returns the stored list itself, or a new empty list when none has arrived.
     */
    @Override
    public List<CallStatusInfo> getCallStatus() {
        return currentCallStatus != null ? currentCallStatus : new ArrayList<>();
    }

    @Override
    public int getMaxNumberOfCalls() {
        return maxNumberOfCalls;
    }

    /**
     * 999 disables the check; a null list never counts as full.
     */
    @Override
    public boolean isCallCapacityReached() {
        return currentCallStatus != null && maxNumberOfCalls != 999 && currentCallStatus.size() >= maxNumberOfCalls;
    }

    @Override
    public SnapshotCache getSnapshotCache() {
        return snapshotCache;
    }

    @Override
    public SharingCache getSharingCache() {
        return sharingCache;
    }

    /**
     * Only CONNECTED counts; CONNECTING or DIALLING entries do not.
     */
    @Override
    public boolean inCall() {
        if (currentCallStatus != null) {
            for (CallStatusInfo callStatusInfo : currentCallStatus) {
                if (callStatusInfo.getCallStatus().equals(CallStatus.CONNECTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCallConnecting() {
        return callConnecting;
    }

    @Override
    public boolean isPresenting() {
        return presenting;
    }

    /**
     * Reflects images shared from this client via the sharing cache, unlike presenting, which the
     * system reports.
     */
    @Override
    public boolean isPresentingImage() {
        return !sharingCache.isEmpty();
    }

    @Override
    public void disconnectFromPairedSystem(boolean doDisconnect, boolean restart) {
        Log.i(LOG_TAG, "Disconnecting from paired system");

        httpsAPIClient.disconnect(doDisconnect, restart);
        resetState();
    }

    /**
     * Keeps listeners, volume, availability flags, callId, maxNumberOfCalls and
     * previouslyHandledCalls; clears everything tied to the pairing.
     */
    private void resetState() {
        pairedSystemInfo = null;
        pairedSystemIP = null;
        pairedSystemName = null;
        token = null;
        currentCallStatus = null;
        presenting = false;
        snapshotCache.clear();
        sharingCache.clear();
        mute = false;
        callConnecting = false;
        // Back to UNKNOWN, so the next detection notifies listeners instead of disconnecting
        // again.
        clientStatus = ProximityClientStatus.UNKNOWN;
        systemFinder.reset();
        // Stops a pending timer so it cannot disconnect a later pairing.
        if (tokenExpiredThread != null) {
            tokenExpiredThread.stopTimer();
        }
    }

    /**
     * Stores the name for getPairedSystemName before notifying listeners.
     */
    void fireSystemNameOk(String ip, String systemName) {
        pairedSystemName = systemName;
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.getSystemNameOk(ip, systemName);
        }
    }

    void fireSystemNameRetrying(String ip) {
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.getSystemNameRetrying(ip);
        }
    }

    void fireSystemNameFailed(String ip) {
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.getSystemNameFailed(ip);
        }
    }

    /**
     * pairedSystemInfo is set before handleTokenExpireThread because isTCVersion reads it; inCall
     * is judged from the call list held at this moment.
     */
    void fireConnectionOk(String ip, InitConnectionStatusResponse response) {

        pairedSystemInfo = response;
        handleTokenExpireThread();
        presenting = response.isPresenting();
        sessionLogger.startSession(response, inCall());

        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.initConnectionOk(ip, response);
        }
    }

    /**
     * Listeners are called on a copy, so a callback may add or remove listeners without breaking
     * the loop, and the lock is not held during callbacks.
     */
    private List<ProximityClientConnectionListener> createProximityClientConnectionCopy() {
        synchronized (proximityClientConnectionListeners) {
            return new ArrayList<>(proximityClientConnectionListeners);
        }
    }

    private List<ProximityClientListener> createProximityClientCopy() {
        synchronized (proximityClientListeners) {
            return new ArrayList<>(proximityClientListeners);
        }
    }

    void fireConnectionRetrying(String ip) {
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.initConnectionRetrying(ip);
        }
    }

    void fireConnectionFailed(String ip) {
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.initConnectionFailed(ip);
        }
    }

    /**
     * The logging session ends before listeners are told.
     */
    void fireDisconnected(String ip, boolean restart) {
        sessionLogger.stopSession();
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.disconnected(ip, restart);
        }
    }

    void setPairedSystemIP(ConnectProperties host) {
        this.pairedSystemIP = host;
    }

    /**
     * token must be non-null; the API client is updated only on a change, but the timer is
     * restarted on every call, so a repeated token still restarts the 180 s wait.
     */
    void setToken(String token) {
        if (!token.equals(this.token)) {
            this.token = token;
            httpsAPIClient.setToken(token);
        }
        handleTokenExpireThread();
    }

    /**
     * Only when the software version starts with "TC": any running timer is interrupted and a
     * fresh 180-second one started; otherwise no timer runs.
     */
    private void handleTokenExpireThread() {
        if (isTCVersion(pairedSystemInfo)) {
            if (tokenExpiredThread != null) {
                tokenExpiredThread.stopTimer();
            }

            Log.d(LOG_TAG, "Paired to TC system, restarting token expire timer");
            tokenExpiredThread = new TokenExpiredThread(180, this);
            tokenExpiredThread.start();
        } else {
            Log.d(LOG_TAG, "Paired to CE system, no token expire timer");
        }
    }

    @Override
    public void addProximityClientListener(ProximityClientListener listener) {
        synchronized (proximityClientListeners) {
            proximityClientListeners.add(listener);
        }
    }

    @Override
    public void removeProximityClientListener(ProximityClientListener listener) {
        synchronized (proximityClientListeners) {
            proximityClientListeners.remove(listener);
        }
    }

    @Override
    public void addProximityClientConnectionListener(ProximityClientConnectionListener listener) {
        synchronized (proximityClientConnectionListeners) {
            proximityClientConnectionListeners.add(listener);
        }
    }

    @Override
    public void removeProximityClientConnectionListener(ProximityClientConnectionListener listener) {
        synchronized (proximityClientConnectionListeners) {
            proximityClientConnectionListeners.remove(listener);
        }
    }

    @Override
    public boolean isConnected() {
        return httpsAPIClient.isConnected();
    }

    @Override
    public ConnectProperties getPairedSystemIP() {
        return pairedSystemIP;
    }

    @Override
    public String getPairedSystemName() {
        return pairedSystemName;
    }

    @Override
    public InitConnectionStatusResponse getPairedSystemInfo() {
        return pairedSystemInfo;
    }

    /**
     * Logs and notifies only when the value actually changes.
     */
    void firePresentationStateChanged(boolean presenting) {
        if (this.presenting != presenting) {
            Log.i(LOG_TAG, "Presentation status changed to: " + presenting);
            this.presenting = presenting;
            sessionLogger.notifyPresentationStateChanged(presenting);
            for (ProximityClientListener l : createProximityClientCopy()) {
                l.presentationStateChanged(presenting);
            }
        }
    }

    /**
     * Unlike presentation, notifies even when the value is unchanged.
     */
    void fireMuteStateChanged(boolean mute) {
        Log.i(LOG_TAG, "Mute status changed to: " + mute);
        this.mute = mute;
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.muteStateChanged(mute);
        }
    }

    /**
     * Does not store the list; callers run setCallStatus first.
     */
    void fireCallStatusInfoChanged(List<CallStatusInfo> callStatus, int maxNumberOfCalls) {
        Log.i(LOG_TAG, "Call status changed to number of sites: " + callStatus.size());
        callConnecting = false;
        sessionLogger.notifyCallStatusChanged(callStatus);
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.callStatusChanged(callStatus, maxNumberOfCalls);
        }
    }

    /**
     * Starts the snapshot download, then at once tells listeners the id is available; the image
     * follows later through fireSnapshotDownloaded.
     */
    void fireSnapshotAvailable(final String id) {

        httpsAPIClient.downloadSnapshot(id, new SnapshotDownloadResultListener() {
            @Override
            public void ok(JpegImage snapshot) {
                fireSnapshotDownloaded(snapshot);
            }

            @Override
            public void error(String errorMessage) {
                Log.e(LOG_TAG, "Failed to download jpeg: " + errorMessage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Download of snapshot failed. Error: " + error.getMessage());
                // Only an out-of-memory cause is retried: the cache is told first, then this
                // method runs again, which also repeats the snapshotAvailable notification.
                if (error.getCause() instanceof OutOfMemoryError) {
                    snapshotCache.gotOutOfMemoryError();
                    fireSnapshotAvailable(id);
                    Log.e(LOG_TAG, "Download of snapshot failed because of out of memory error.");
                }
            }
        });

        for (ProximityClientListener l : createProximityClientCopy()) {
            l.snapshotAvailable(id);
        }
    }

    void fireSnapshotDownloaded(JpegImage snapshot) {
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.snapshotDownloaded(snapshot);
        }
    }

    public void fireHistoricSnapshotDownloaded(JpegImage snapshot) {
        sessionLogger.notifyHistoricSnapshotDownloaded();
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.historicSnapshotDownloaded(snapshot);
        }
    }

    /**
     * Fetches call status one second after the event; new Handler() binds to the calling thread's
     * Looper, so this must be called on a thread that has one.
     */
    void callStatusChanged() {
        Log.d(LOG_TAG, "Got callStatusChanged event. Getting callstatus");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                httpsAPIClient.getCallStatus(new CallStatusInfoResultListener() {
                    @Override
                    public void ok(List<CallStatusInfo> callStatus, int maxNumberOfCalls) {
                        // Stored before listeners run, so getCallStatus, inCall and callConnecting
                        // already match the new list inside their callbacks.
                        setCallStatus(callStatus, maxNumberOfCalls);
                        Log.d(LOG_TAG, "getCallStatus ok. Number of sites: " + callStatus.size() + " Max number of calls: " + maxNumberOfCalls);
                        fireCallStatusInfoChanged(callStatus, maxNumberOfCalls);
                    }

                    @Override
                    public void error(String errorMessage) {
                        Log.e(LOG_TAG, "Failed to get call status: " + errorMessage);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Resets and asks for a restart without sending a disconnect request to the system.
     */
    public void got400status() {
        disconnectFromPairedSystem(false, true);
    }

    public void recorderNotInitialized() {
        for (ProximityClientConnectionListener l : createProximityClientConnectionCopy()) {
            l.recorderNotInitialized();
        }
    }

    /**
     * Compares the previous list with the new one to fill the recents and report the dial outcome,
     * then replaces it; with no previous list nothing is compared.
     */
    public void setCallStatus(List<CallStatusInfo> callStatus, int maxNumberOfCalls) {
        callId = "";
        if (currentCallStatus != null) {
            boolean dialSuccessful = false;
            boolean dialHandled = false;
            List<CallStatusInfo> callStatusesReceived = new ArrayList<CallStatusInfo>();
            List<CallStatusInfo> callStatusesMissed = new ArrayList<CallStatusInfo>();
            for (CallStatusInfo info : currentCallStatus) {
                // A RINGING call whose id appears as CONNECTED or CONNECTING counts as received;
                // e.g. id "5" RINGING then "5" CONNECTED goes to received, and "5" missing or in
                // any other state goes to missed.
                if (info.getCallStatus().equals(CallStatus.RINGING)) {
                    boolean handled = false;
                    for (CallStatusInfo newInfo : callStatus) {
                        if (info.getCallId().equals(newInfo.getCallId())) {
                            if (newInfo.getCallStatus().equals(CallStatus.CONNECTED) || newInfo.getCallStatus().equals(CallStatus.CONNECTING)) {
                                callStatusesReceived.add(newInfo);
                                handled = true;
                            } else if (newInfo.getCallStatus().equals(CallStatus.RINGING)) {
                                handled = true;
                            }
                        }
                    }
                    // Still RINGING under the same id counts as handled but is recorded in neither
                    // list.
                    if (!handled) {
                        callStatusesMissed.add(info);
                    }
                }
                // Any DIALLING entry, including the placeholder from dial, means a dial outcome is
                // sent below.
                if (info.getCallStatus().equals(CallStatus.DIALLING)) {
                    dialHandled = true;
                    for (CallStatusInfo newInfo : callStatus) {
                        // Ids are not compared, since the placeholder id "0" never matches; any
                        // connected or connecting entry counts as success.
                        if (newInfo.getCallStatus().equals(CallStatus.CONNECTED) || newInfo.getCallStatus().equals(CallStatus.CONNECTING)) {
                            dialSuccessful = true;
                        }
                    }
                }
            }
            recentsController.addReceived(callStatusesReceived);
            recentsController.addMissed(callStatusesMissed);

            // Success wins; otherwise the failure broadcast is sent if a dial was pending, e.g. an
            // empty new list after dialling.
            if (dialSuccessful) {
                Intent broadcast = new Intent("com.cisco.proximity.client.DIAL_SUCCESSFUL");
                context.sendBroadcast(broadcast);
                Log.d(LOG_TAG, "Sent dial success broadcast");
            } else if (dialHandled) {
                Intent broadcast = new Intent("com.cisco.proximity.client.DIAL_FAILED");
                context.sendBroadcast(broadcast);
                Log.d(LOG_TAG, "Sent dial failed broadcast");
            }
        }
        // The received list replaces the placeholder and is kept by reference.
        currentCallStatus = callStatus;
        this.maxNumberOfCalls = maxNumberOfCalls;
        // Handled calls are forgotten only once no calls remain.
        if (currentCallStatus.isEmpty()) {
            previouslyHandledCalls.clear();
        }
    }

    public void serviceAvailabilityChanged() {
        Log.d(LOG_TAG, "Got service availability changed event. Getting service availability");
        httpsAPIClient.getServiceAvailability(new ServiceAvailabilityResultListener() {
            @Override
            public void ok(ServiceAvailabilityResponse serviceAvailability) {
                Log.d(LOG_TAG, "getServiceAvailability ok.");
                fireServiceAvailabilityChanged(serviceAvailability.isCallControlEnabled(),
                        serviceAvailability.isContentShareToClientEnabled(),
                        serviceAvailability.isContentShareFromClientEnabled());
            }

            @Override
            public void error(String errorMessage) {
                Log.e(LOG_TAG, "Failed to get service availability: " + errorMessage);
            }
        });
    }

    private void fireServiceStatusChange(ProximityClientStatus status) {
        Log.d(LOG_TAG, "Service status updated " + status.name());
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.serviceStatusChanged(status);
        }
    }

    /**
     * Stores the flags read by the isXxxEnabled getters, then notifies listeners.
     */
    void fireServiceAvailabilityChanged(boolean callControl, boolean shareToClient, boolean shareFromClient) {
        Log.d(LOG_TAG, "Service availability updated");
        this.callControlEnabled = callControl;
        this.contentShareToClient = shareToClient;
        this.contentShareFromClient = shareFromClient;
        // Listeners get the share flags in from-client, to-client order, the reverse of this
        // method's parameters.
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.serviceAvailabilityChanged(callControl, shareFromClient, shareToClient);
        }
    }

    /**
     * The only place volume is written.
     */
    public void fireVolumeChanged(int volume) {
        Log.d(LOG_TAG, "Volume changed to " + volume);

        this.volume = volume;
        for (ProximityClientListener l : createProximityClientCopy()) {
            l.volumeChanged(volume);
        }
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * False before connection or after reset, so no timer runs until the version is known.
     */
    private static boolean isTCVersion(InitConnectionStatusResponse systemInfo) {
        return systemInfo != null && systemInfo.getSoftwareVersion() != null && systemInfo.getSoftwareVersion().startsWith("TC");
    }

    @Override
    public boolean isCallControlEnabled() {
        return callControlEnabled;
    }

    @Override
    public boolean isShareFromClientEnabled() {
        return contentShareFromClient;
    }

    @Override
    public boolean isShareToClientEnabled() {
        return contentShareToClient;
    }

    @Override
    public ProximityClientStatus getClientStatus() {
        return clientStatus;
    }

    @Override
    public int getApiVersion() {
        return httpsAPIClient.getApiVersion();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    @Override
    public List<CallStatusInfo> getPreviouslyHandledCalls() {
        return previouslyHandledCalls;
    }

}
