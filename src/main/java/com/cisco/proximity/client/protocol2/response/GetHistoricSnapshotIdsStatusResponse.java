/*
 * Result of a historic snapshot id query: the request status and the snapshot ids, stored and
 * returned as the same list reference.
 */
package com.cisco.proximity.client.protocol2.response;

import java.util.List;

/**
 * A <code>StatusResponse</code> for API Method: getHistoricSnapshotIds.
 *
 */
public final class GetHistoricSnapshotIdsStatusResponse extends StatusResponse {

    private final List<String> historicSnapshotIds;

    public GetHistoricSnapshotIdsStatusResponse(Status status, List<String> historicSnapshotIds) {
        super(status);
        this.historicSnapshotIds = historicSnapshotIds;
    }

    public List<String> getHistoricSnapshotIds() {
        return this.historicSnapshotIds;
    }

}
