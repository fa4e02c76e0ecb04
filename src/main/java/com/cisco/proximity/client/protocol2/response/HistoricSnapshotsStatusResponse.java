/*
 * Result of a historic snapshots request: the request status and the snapshot ids, kept as the
 * list reference passed in.
 */
package com.cisco.proximity.client.protocol2.response;

import java.util.List;

/**
 * A <code>StatusResponse</code> for API Method: HistoricSnapshots.
 *
 */
public class HistoricSnapshotsStatusResponse extends StatusResponse {

    private final List<String> ids;

    public HistoricSnapshotsStatusResponse(Status status, List<String> ids) {
        super(status);
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

}
