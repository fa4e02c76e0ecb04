/*
 * Collects counters and durations for one session and reports them as a single key=value line
 * through Log.i, which also queues that line for Splunk. startSession resets everything and starts
 * the session clock, and the notify calls update fields as events arrive. stopSession closes any
 * open call or presentation interval before writing the summary. A start timestamp of zero marks a
 * timer as not running, which makes repeated start or stop signals harmless.
 */
package com.cisco.splunk;

import android.content.Context;
import android.provider.Settings;

import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

import java.util.List;
import java.util.UUID;

public class SessionLoggerImpl implements SessionLogger {
    private static final String LOG_TAG = "Alto " + SessionLoggerImpl.class;
    /**
     * A mute event arriving within this many whole seconds of an in-app mute click is credited to
     * that click, not counted as non-triggered.
     */
    public static final int MUTE_EVENT_TIMEOUT_SECONDS = 5;
    private int presentationDuration = 0;
    private int newTokens = 0;
    private long sessionStartTime = 0;
    private int inCallDuration = 0;
    /**
     * Raw ANDROID_ID, reported as UserId in each summary.
     */
    private String userId;
    private long callStartedTime = 0;
    private UUID sessionId;
    private long muteClickedTime = 0;
    private int presentation = 0;
    private int snapshotClicked = 0;
    private int callFromRecents = 0;
    private int muteFromApp = 0;
    private int muteFromNonTriggeredEvent = 0;
    private int callFromSearchHit = 0;
    private int callFromSearchFieldInput = 0;
    private boolean inCallOnConnect = false;
    private int wasInBackground = 0;
    private InitConnectionStatusResponse systemInfo;
    private long presentationStartTime;
    private boolean presentationRunningOnConnect = false;
    private int historicSnapshotsLoaded = 0;
    private int slideForward = 0;
    private int slideBack = 0;
    private int goToLatest = 0;
    private int volumeAdjusted = 0;
    private int endCallAborted = 0;
    private int endCallConfirmed = 0;

    public SessionLoggerImpl(Context context) {
        userId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    }

    @Override
    public void startSession(InitConnectionStatusResponse systemInfo, boolean inCall) {
        // Clears counters and timers first, so anything counted after the last stop or left
        // running is dropped; systemInfo must be non-null, since isPresenting is called on it.
        reset();
        this.systemInfo = systemInfo;
        sessionId = UUID.randomUUID();
        sessionStartTime = System.currentTimeMillis();
        if(systemInfo.isPresenting()) {
            presentationRunningOnConnect = true;
            // Counts the running presentation as one and starts its timer, so a presentation
            // already running at connect shows up in both Presentation and
            // PresentationRunningOnConnect.
            presentationStarted();
        }
        if(inCall) {
            inCallOnConnect = true;
            callStarted();
        }
        Log.i(LOG_TAG, "SessionStarted SessionId=" + sessionId);
    }



    @Override
    public void stopSession() {
        // Runs once per started session: sessionStartTime is zeroed below, so a second stop, or a
        // stop before any start, logs nothing.
        if(sessionStartTime != 0 && sessionId != null) {
            // Closing open intervals first folds the time up to now into the duration totals.
            presentationStopped();
            callEnded();
            int sessionDuration = getCurrentDurationInSeconds(sessionStartTime);
            sessionStartTime = 0;
            Log.i(LOG_TAG, "SessionEnded"
                    + " SessionId=" + sessionId
                    + " UserId=" + userId
                    + " CodecProduct=\"" + systemInfo.getProduct() + "\""
                    + " CodecSoftwareVersion=\"" + systemInfo.getSoftwareVersion() + "\""
                    + " HistoricSnapshotsLoaded=" + historicSnapshotsLoaded
                    + " SlideFlippedBack=" + slideBack
                    + " SlideFlippedForward=" + slideForward
                    + " SlideJumpToActive=" + goToLatest
                    + " VolumeAdjustedFromApp=" + volumeAdjusted
                    + " EndCallFromAppAborted=" + endCallAborted
                    + " EndCallFromAppConfirmed=" + endCallConfirmed
                    + " SessionDurationSeconds=" + sessionDuration
                    + " Presentation=" + presentation
                    + " PresentationDurationSeconds=" + presentationDuration
                    + " PresentationRunningOnConnect=" + presentationRunningOnConnect
                    + " InCallOnConnect=" + inCallOnConnect
                    + " InCallDurationSeconds=" + inCallDuration
                    + " NumNewTokens=" + newTokens
                    + " MutedFromApp=" + muteFromApp
                    + " MutedFromNonTriggeredEvent=" + muteFromNonTriggeredEvent
                    + " CallFromRecents=" + callFromRecents
                    + " CallFromSearchHit=" + callFromSearchHit
                    + " CallFromSearchFieldInput=" + callFromSearchFieldInput
                    + " SnapshotsClicked=" + snapshotClicked
                    + " WasInBackground=" + wasInBackground);
        }
    }

    @Override
    public void notifyWasInBackground() {
        wasInBackground++;
    }

    @Override
    public void notifyCallFromSearchFieldInput() {
        callFromSearchFieldInput++;
    }

    @Override
    public void notifyCallFromRecents() {
        callFromRecents++;
    }

    @Override
    public void notifyCallFromSearchHit() {
        callFromSearchHit++;
    }

    @Override
    public void notifyPresentationStateChanged(boolean newPresentationState) {
        if(newPresentationState) {
            presentationStarted();
        } else {
            presentationStopped();
        }
    }

    @Override
    public void notifyCallStatusChanged(List<CallStatusInfo> callStatusInfo) {
        // Any non-empty list starts the call timer, which keeps its first start time while further
        // updates arrive; an empty list ends the call.
        if(callStatusInfo.size() > 0) {
            callStarted();
        } else {
            callEnded();
        }
    }

    @Override
    public void notifyGotMuteEvent() {
        // Example: after a click at 0 s, an event at 3 s, or even at 5.9 s (truncated to 5), is
        // treated as triggered. An event at 6 s, or one with no click since the session started,
        // counts as non-triggered. The click time is not cleared, so several events inside the
        // window all count as triggered.
        if(muteClickedTime == 0 || getCurrentDurationInSeconds(muteClickedTime) > MUTE_EVENT_TIMEOUT_SECONDS) {
            muteFromNonTriggeredEvent++;
        }
    }

    @Override
    public void notifyMuteClicked() {
        muteFromApp++;
        muteClickedTime = System.currentTimeMillis();
    }

    @Override
    public void notifyNewToken() {
        newTokens++;
    }

    @Override
    public void notifySnapshotClicked() {
        snapshotClicked++;
    }

    @Override
    public void notifyHistoricSnapshotDownloaded() {
        historicSnapshotsLoaded++;
    }

    @Override
    public void notifySlideForward() {
        slideForward++;
    }

    @Override
    public void notifySlideBack() {
        slideBack++;
    }

    @Override
    public void notifyGoToLatest() {
        goToLatest++;
    }

    @Override
    public void notifyVolumeAdjusted() {
        volumeAdjusted++;
    }

    @Override
    public void notifyEndCallAborted() {
        endCallAborted++;
    }

    @Override
    public void notifyEndCallConfirmed() {
        endCallConfirmed++;
    }

    private void callStarted() {
        // Keeps the earliest start, so repeated call updates do not restart the timer.
        if(callStartedTime == 0) {
            callStartedTime = System.currentTimeMillis();
        }
    }

    private void callEnded() {
        if(callStartedTime != 0) {
            // Adds to the running total, so calls of 30 s and 45 s give InCallDurationSeconds=75.
            inCallDuration += getCurrentDurationInSeconds(callStartedTime);
            callStartedTime = 0;
        }
    }

    private void presentationStarted() {
        // Counts only a change from stopped to running, so repeated true notifications add a
        // single presentation.
        if(presentationStartTime == 0) {
            presentation++;
            presentationStartTime = System.currentTimeMillis();
        }
    }

    private void presentationStopped() {
        if(presentationStartTime != 0) {
            presentationDuration += getCurrentDurationInSeconds(presentationStartTime);
            presentationStartTime = 0;
        }
    }

    /**
     * Whole seconds, truncated: 2999 ms gives 2.
     */
    private int getCurrentDurationInSeconds(long startTime) {
        return (int)((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Leaves sessionStartTime and userId alone; startSession sets the start time right after
     * calling this.
     */
    private void reset() {
        sessionId = null;
        presentation = 0;
        presentationDuration = 0;
        newTokens = 0;
        muteFromApp = 0;
        muteFromNonTriggeredEvent = 0;
        muteClickedTime = 0;
        callFromRecents = 0;
        callFromSearchHit = 0;
        callFromSearchFieldInput = 0;
        snapshotClicked = 0;
        wasInBackground = 0;
        presentationRunningOnConnect = false;
        presentationStartTime = 0;
        callStartedTime = 0;
        inCallDuration = 0;
        inCallOnConnect = false;
        systemInfo = null;
        historicSnapshotsLoaded = 0;
        slideForward = 0;
        slideBack = 0;
        goToLatest = 0;
        volumeAdjusted = 0;
        endCallAborted = 0;
        endCallConfirmed = 0;

    }

}
