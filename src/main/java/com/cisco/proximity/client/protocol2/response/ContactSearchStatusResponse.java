/*
 * Result of a contact search: the request status, a reported total and the hits returned.
 */
package com.cisco.proximity.client.protocol2.response;

import java.util.List;

/**
 * A <code>StatusResponse</code> for API Method: contactSearch.
 */
public final class ContactSearchStatusResponse extends StatusResponse {

    /**
     * Kept apart from the hits list and never checked against it, so it need not equal
     * hits.size().
     */
    private final int totalHits;
    private final List<ContactSearchHit> hits;

    public ContactSearchStatusResponse(Status status, int totalHits, List<ContactSearchHit> hits) {
        super(status);
        this.totalHits = totalHits;
        this.hits = hits;
    }

    public List<ContactSearchHit> getHits() {
        return hits;
    }

    public int getTotalHits() {
        return totalHits;
    }
}
