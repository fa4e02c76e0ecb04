/*
 * Gives every ProximityClientListener callback an empty body, so a subclass overrides only the
 * events it needs. Because the class is abstract, it is used only through subclasses, and any
 * callback left alone is silently ignored.
 */
package com.cisco.proximity.client;

import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;

import java.util.List;

public abstract class ProximityClientAdapter implements ProximityClientListener {

    @Override
    public void presentationStateChanged(boolean isPresenting) {
        // No-op
    }

    @Override
    public void callStatusChanged(List<CallStatusInfo> callStatusInfoList, int maxNumberOfCalls) {
        // No-op
    }

    @Override
    public void snapshotAvailable(String url) {
        // No-op
    }

    @Override
    public void snapshotDownloaded(JpegImage image) {
        // No-op
    }

    @Override
    public void historicSnapshotDownloaded(JpegImage image) {
        // No-op
    }

    @Override
    public void muteStateChanged(boolean mute) {
        // No-op
    }

    @Override
    public void serviceAvailabilityChanged(boolean callControlEnabled, boolean sendContentEnabled, boolean downloadContentEnabled) {
        // No-op
    }

    /**
     * clientStatus is one of the ProximityClientStatus values.
     */
    @Override
    public void serviceStatusChanged(ProximityClientStatus clientStatus) {
        // No-op
    }

    @Override
    public void volumeChanged(int volume) {
        // No-op
    }
}
