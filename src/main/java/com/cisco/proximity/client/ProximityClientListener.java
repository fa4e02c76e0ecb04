/*
 * Callbacks for state changes during a session: presentation, calls, snapshots, mute, volume, and
 * service availability or status. ProximityClientAdapter supplies empty defaults for all of them.
 */
package com.cisco.proximity.client;

import com.cisco.alto.client.presentation.JpegImage;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;

import java.util.List;

public interface ProximityClientListener {

    void presentationStateChanged(boolean presenting);

    void callStatusChanged(List<CallStatusInfo> sites, int maxNumberOfCalls);

    void snapshotAvailable(String url);

    void snapshotDownloaded(JpegImage jpegImage);

    void historicSnapshotDownloaded(JpegImage jpegImage);

    void muteStateChanged(boolean mute);

    void serviceAvailabilityChanged(boolean callControlEnabled, boolean sendContentEnabled, boolean downloadContentEnabled);

    void serviceStatusChanged(ProximityClientStatus clientStatus);

    void volumeChanged(int level);
}
