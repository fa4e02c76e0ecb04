/*
 * Starts and stops a source of ultrasound pairing messages for a listener.
 */
package com.cisco.alto.client.pairing;

public interface PairingController {

	public abstract void start(UltrasoundMessageListener listener);

	public abstract void stop();
	
	public abstract void stopAndWait();

}
