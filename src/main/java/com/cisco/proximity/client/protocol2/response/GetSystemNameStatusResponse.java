package com.cisco.proximity.client.protocol2.response;

/**
 * A <code>StatusResponse</code> for API Method: getSystemName.
 */
public final class GetSystemNameStatusResponse extends StatusResponse {

    private final String systemName;

    public GetSystemNameStatusResponse(Status status, String systemName) {
        super(status);
        // "".equals() is null-safe, so both checks are safe in this order. Whitespace-only names
        // are kept unchanged.
        if ("".equals(systemName) || systemName == null) {
            // An empty or missing name is shown as "Unnamed Video System".
            this.systemName = "Unnamed Video System";
        } else {
            this.systemName = systemName;
        }
    }

    public String getSystemName() {
        return this.systemName;
    }

}
