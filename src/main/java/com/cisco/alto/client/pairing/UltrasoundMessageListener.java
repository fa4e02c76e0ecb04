/*
 * Receives decoded pairing events: a system address with its code, a spark, or a microphone
 * failure.
 */
package com.cisco.alto.client.pairing;

public interface UltrasoundMessageListener {
	public void detectedMessage(String ip, String pin);
	public void recorderNotInitialized();
	public void sparkDetected();
}
