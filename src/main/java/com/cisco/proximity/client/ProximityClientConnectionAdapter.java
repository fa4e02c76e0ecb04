/*
 * Gives every ProximityClientConnectionListener callback an empty body, so a subclass reacts only
 * to the connection stages it needs. A stage that is not overridden produces no reaction.
 */
package com.cisco.proximity.client;

import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

public abstract class ProximityClientConnectionAdapter implements ProximityClientConnectionListener {

    @Override
    public void systemDetected(String address) {
        // No-op

    }

    @Override
    public void getSystemNameOk(String address, String systemName) {
        // No-op

    }

    @Override
    public void getSystemNameRetrying(String address) {
        // No-op

    }

    @Override
    public void getSystemNameFailed(String address) {
        // No-op

    }

    @Override
    public void initConnectionOk(String address, InitConnectionStatusResponse initConnectionStatusResponse) {
        // No-op
    }

    @Override
    public void initConnectionRetrying(String address) {
        // No-op
    }

    @Override
    public void initConnectionFailed(String address) {
        // No-op
    }

    @Override
    public void disconnected(String address, boolean restart) {
        // No-op
    }

    /**
     * Left empty, a recorder problem goes unreported, so a subclass that must show it needs to
     * override this.
     */
    @Override
    public void recorderNotInitialized() {
        // No-op
    }

}
