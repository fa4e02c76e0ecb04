/*
 * Receives the events of one connection session. startSession opens it with the codec status and
 * whether a call is already running, the notify methods report user actions and call or
 * presentation changes, and stopSession closes it. SessionLoggerImpl turns these into counters and
 * durations, while SessionLoggerMock ignores them all.
 */
package com.cisco.splunk;

import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

import java.util.List;

public interface SessionLogger {
    public void startSession(InitConnectionStatusResponse systemInfo, boolean callOnConnect);
    public void stopSession();
    public void notifyWasInBackground();
    public void notifyCallFromSearchFieldInput();
    public void notifyCallFromRecents();
    public void notifyCallFromSearchHit();
    public void notifyPresentationStateChanged(boolean newPresentationState);
    /**
     * In SessionLoggerImpl, a non-empty list means a call is active and an empty list means it
     * ended.
     */
    public void notifyCallStatusChanged(List<CallStatusInfo> callStatusInfo);
    public void notifyGotMuteEvent();
    public void notifyMuteClicked();
    public void notifyNewToken();
    public void notifySnapshotClicked();
    public void notifyHistoricSnapshotDownloaded();
    public void notifySlideForward();
    public void notifySlideBack();
    public void notifyGoToLatest();
    public void notifyVolumeAdjusted();
    public void notifyEndCallAborted();
    public void notifyEndCallConfirmed();
}
