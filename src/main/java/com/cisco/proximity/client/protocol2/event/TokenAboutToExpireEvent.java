package com.cisco.proximity.client.protocol2.event;

/**
 * Event fired when token is about to expire
 *
 */
public final class TokenAboutToExpireEvent {

    /**
     * Seconds remaining before the token expires, stored unchecked as given.
     */
    private final int timeLeftSec;

    public TokenAboutToExpireEvent(int timeLeftSec) {
        this.timeLeftSec = timeLeftSec;
    }

    public int getTimeLeftSec() {
        return timeLeftSec;
    }

}
