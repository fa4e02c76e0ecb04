/*
 * Declares the full control surface for a paired video system: starting and stopping, detection
 * callbacks, pairing state, call handling, presentation sharing, volume and mute, plus accessors
 * for caches and session logging. Callers register two listener kinds: connection listeners follow
 * detection and connection progress, and client listeners follow state changes during a session.
 * Several actions come both with and without a ResultListener, for callers that need the outcome.
 */
package com.cisco.proximity.client;

import com.cisco.alto.client.dialer.RecentsController;
import com.cisco.alto.client.presentation.SharingCache;
import com.cisco.alto.client.presentation.SnapshotCache;
import com.cisco.alto.common.pairing.ConnectProperties;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.splunk.SessionLogger;

import java.util.List;

public interface ProximityClient {
    void addProximityClientConnectionListener(ProximityClientConnectionListener listener);

    void addProximityClientListener(ProximityClientListener listener);

    void start();

    void stop(boolean reconnect);

    void removeProximityClientConnectionListener(ProximityClientConnectionListener listener);

    void removeProximityClientListener(ProximityClientListener listener);

    void removeAllListeners();

    /**
     * Takes the detected address and token with two flags already worked out by the caller;
     * ProximityClientStatus has matching DISABLED and DEACTIVATED values.
     */
    void systemDetected(String address, String token, boolean disabled, boolean deactivated);

    void sparkDetected();

    void disconnectFromPairedSystem(boolean doDisconnect, boolean restart);

    SystemFinder getSystemFinder();

    boolean isConnected();

    int getApiVersion();

    InitConnectionStatusResponse getPairedSystemInfo();

    String getPairedSystemName();

    ConnectProperties getPairedSystemIP();

    List<CallStatusInfo> getCallStatus();

    List<CallStatusInfo> getPreviouslyHandledCalls();

    void toggleMute();

    /**
     * Returns nothing, unlike isMuted, which yields the mute state directly.
     */
    void getMuteStatus();

    boolean isPresenting();

    boolean isPresentingImage();

    void setVolume(int volume);

    void decreaseVolume();

    void increaseVolume();

    int getVolume();

    void stopPresentation();

    /**
     * The ResultListener overload lets the caller receive ok() or error(String) for the stop
     * request.
     */
    void stopPresentation(ResultListener listener);

    void presentImage(String imageId);

    void presentImage(String imageId, ResultListener listener);

    void dial(String number);

    void dial(String name, String number);

    void sendDTMF(String dtmf);

    void disconnectCall(ResultListener listener);

    boolean isCallConnecting();

    boolean inCall();

    RecentsController getRecentsController();

    SnapshotCache getSnapshotCache();

    SharingCache getSharingCache();

    SessionLogger getSessionLogger();

    void answerCall();

    void declineCall();

    void disconnect();

    /**
     * Same as disconnectAll() but takes a ResultListener to receive the outcome.
     */
    void disconnectAll(ResultListener listener);

    void disconnectAll();

    boolean isMuted();

    ProximityClientStatus getClientStatus();

    boolean isCallControlEnabled();

    boolean isShareFromClientEnabled();

    boolean isShareToClientEnabled();

    /**
     * ProximityClientListener.callStatusChanged also passes a maxNumberOfCalls alongside each call
     * list.
     */
    int getMaxNumberOfCalls();

    boolean isCallCapacityReached();

    /**
     * Results go to the supplied ContactResultListener rather than being returned.
     */
    void searchForContact(String query, ContactResultListener listener);

    boolean isIncomingCallActive();
}
