package com.cisco.proximity.client.protocol2.response;

/**
 * A generic response which holds a <code>Status</code> object. The actual status itself is to be extracted
 * from the <code>getStatus()</code> method.
 *
 * This class and its subclasses represent the response values that can be retrieved from any API request.
 */
public class StatusResponse {

    private final Status status;

    /**
     * Status is not checked, so a null is kept and later returned by getStatus().
     */
    public StatusResponse(Status status) {
        this.status = status;
    }

    /**
     * Gets the <code>Status</code> value of the request. This will either be OK or ERROR.
     *
     * @return The <code>Status</code> object for the request.
     */
    public final Status getStatus() {
        // getStatus is final, so a subclass cannot report a status other than the one passed in.
        return status;
    }

}
