/*
 * Callbacks for each stage of reaching a system: detection, name lookup and connection setup with
 * ok, retrying or failed outcomes, then disconnection. Every callback except
 * recorderNotInitialized carries the address.
 */
package com.cisco.proximity.client;

import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;

public interface ProximityClientConnectionListener {

    void systemDetected(String address);

    void getSystemNameOk(String address, String systemName);

    void getSystemNameRetrying(String address);

    void getSystemNameFailed(String address);

    void initConnectionOk(String address, InitConnectionStatusResponse initConnectionStatusResponse);

    void initConnectionRetrying(String address);

    void initConnectionFailed(String address);

    void disconnected(String address, boolean restart);

    void recorderNotInitialized();
}
