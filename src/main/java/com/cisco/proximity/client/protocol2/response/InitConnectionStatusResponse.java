/*
 * Carries everything an initConnection reply returns: API version, snapshot URLs, token timing,
 * session id, presentation state, device details, a JSON string and service flags. All fields are
 * final and set once by the constructor, whose long parameter list must be passed in the same
 * order as the fields. Only getDomain derives a value; every other getter returns its field
 * unchanged.
 */
package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: initConnection.
 *
 * Aside from holding the <code>Status</code> of the request, this response returns all the initialisation information
 * required to continue.
 */
public final class InitConnectionStatusResponse extends StatusResponse {

    private final int apiVersion;
    private final String snapshotUrl;
    private final String historicSnapshotUrlPrefix;
    private final String liveSnapshotUrl;
    /**
     * Full token lifetime in seconds, held next to currentTokenTimeLeftSec, the seconds still left
     * on the current token.
     */
    private final int tokenLifetimeSec;
    private final int currentTokenTimeLeftSec;
    private final String sessionId;
    private final boolean presenting;
    private final String softwareVersion;
    private final String product;
    private final String uri;
    private final int byodConnections;
    private final String jsonString;
    /**
     * The overall service state, followed by three per-feature flags: call control, content share
     * from the client and content share to the client.
     */
    private final ServiceAvailability serviceAvailability;
    private final boolean callControlEnabled;
    private final boolean contentShareFromClientEnabled;
    private final boolean contentShareToClientEnabled;

    public InitConnectionStatusResponse(Status status, int apiVersion, String snapshotUrl,
            String historicSnapshotUrlPrefix, String liveSnapshotUrl, int tokenLifetimeSec, int currentTokenTimeLeftSec,
            String sessionId, boolean presenting, String softwareVersion, String product, String uri, int byodConnections,
            String jsonString, ServiceAvailability serviceAvailability, boolean callControlEnabled,
            boolean contentShareFromClientEnabled, boolean contentShareToClientEnabled) {
        super(status);
        this.apiVersion = apiVersion;
        this.snapshotUrl = snapshotUrl;
        this.historicSnapshotUrlPrefix = historicSnapshotUrlPrefix;
        this.liveSnapshotUrl = liveSnapshotUrl;
        this.tokenLifetimeSec = tokenLifetimeSec;
        this.currentTokenTimeLeftSec = currentTokenTimeLeftSec;
        this.sessionId = sessionId;
        this.presenting = presenting;
        this.softwareVersion = softwareVersion;
        this.product = product;
        this.uri = uri;
        this.byodConnections = byodConnections;
        this.jsonString = jsonString;
        this.serviceAvailability = serviceAvailability;
        this.callControlEnabled = callControlEnabled;
        this.contentShareFromClientEnabled = contentShareFromClientEnabled;
        this.contentShareToClientEnabled = contentShareToClientEnabled;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public int getCurrentTokenTimeLeftSec() {
        return currentTokenTimeLeftSec;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public String getHistoricSnapshotUrlPrefix() {
        return historicSnapshotUrlPrefix;
    }

    public String getLiveSnapshotUrl() {
        return liveSnapshotUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getTokenLifetimeSec() {
        return tokenLifetimeSec;
    }

    public boolean isPresenting() {
        return presenting;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getUri() {
        return uri;
    }

    public int getByodConnections() {
        return byodConnections;
    }

    /**
     * Gets the domain part of the URI.
     *
     * If the URI field is null or does not contain the '@' character, "(null)" is returned.
     *
     * @return The domain part of the URI.
     */
    public String getDomain() {
        String domain;

        // Both checks are needed: contains would throw on a null uri, and without an '@' indexOf
        // returns -1, so substring(0) would give back the whole URI instead of a domain.
        if (uri != null && uri.contains("@")) {
            domain = uri.substring(uri.indexOf("@") + 1);
        } else {
            domain = "(null)";
        }

        return domain;
    }

    public String getJsonString() {
        return jsonString;
    }

    public ServiceAvailability getServiceAvailability() {
        return serviceAvailability;
    }

    public boolean isCallControlEnabled() {
        return callControlEnabled;
    }

    public boolean isContentShareFromClientEnabled() {
        return contentShareFromClientEnabled;
    }

    public boolean isContentShareToClientEnabled() {
        return contentShareToClientEnabled;
    }

}
