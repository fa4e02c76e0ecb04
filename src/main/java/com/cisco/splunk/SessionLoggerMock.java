/*
 * No-op SessionLogger: every method returns at once without keeping state or writing anything, so
 * code written against the interface can run with session statistics switched off.
 */
package com.cisco.splunk;

import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

import java.util.List;

public class SessionLoggerMock implements SessionLogger{

    /**
     * Unlike SessionLoggerImpl, this never reads systemInfo, so a null argument is accepted here.
     */
    @Override
    public void startSession(InitConnectionStatusResponse systemInfo, boolean inCall) {
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void notifyWasInBackground() {
    }

    @Override
    public void notifyCallFromSearchFieldInput() {
    }

    @Override
    public void notifyCallFromRecents() {
    }

    @Override
    public void notifyCallFromSearchHit() {
    }

    @Override
    public void notifyPresentationStateChanged(boolean newPresentationState) {
    }

    /**
     * The list is never read, so null or empty input makes no difference.
     */
    @Override
    public void notifyCallStatusChanged(List<CallStatusInfo> callStatusInfo) {
    }

    @Override
    public void notifyGotMuteEvent() {
    }

    @Override
    public void notifyMuteClicked() {
    }

    @Override
    public void notifyNewToken() {
    }

    @Override
    public void notifySnapshotClicked() {
    }

    @Override
    public void notifyHistoricSnapshotDownloaded() {
    }

    @Override
    public void notifySlideForward() {
    }

    @Override
    public void notifySlideBack() {
    }

    @Override
    public void notifyGoToLatest() {
    }

    @Override
    public void notifyVolumeAdjusted() {
    }

    @Override
    public void notifyEndCallAborted() {
    }

    @Override
    public void notifyEndCallConfirmed() {
    }

}
