/*
 * Holds reception statistics for the last decoded ultrasound message, as returned by
 * AudioPairingNative.receptionInfo and written to the pairing log. The fields have no access
 * modifiers, so code in this package reads them directly, as AndroidPairing does when it logs each
 * message.
 */
package com.cisco.alto.client.pairing;

public class ReceptionInfo {
	int bitsSinceLastMessage;
	int errorCorrectionCount;
	int ipOverlayCorrectionCount;
	boolean didUseAverageValues;
	boolean didUseIpOverlay;
	float noiseLevel;
	float signalLevel;
	int highBandCorrections;
	int midBandCorrections;
	int lowBandCorrections;
	
	public ReceptionInfo(int bitsSinceLastMessage, int errorCorrectionCount,
			int ipOverlayCorrectionCount, boolean didUseAverageValues,
			boolean didUseIpOverlay, float noiseLevel, float signalLevel,
			int highBandCorrections, int midBandCorrections,
			int lowBandCorrections) {
		this.bitsSinceLastMessage = bitsSinceLastMessage;
		this.errorCorrectionCount = errorCorrectionCount;
		this.ipOverlayCorrectionCount = ipOverlayCorrectionCount;
		this.didUseAverageValues = didUseAverageValues;
		this.didUseIpOverlay = didUseIpOverlay;
		this.noiseLevel = noiseLevel;
		this.signalLevel = signalLevel;
		this.highBandCorrections = highBandCorrections;
		this.midBandCorrections = midBandCorrections;
		this.lowBandCorrections = lowBandCorrections;
	}

}
