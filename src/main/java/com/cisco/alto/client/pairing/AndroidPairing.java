/*
 * Listens to microphone audio for ultrasound tokens and turns them into pairing events. start
 * launches the audio sampler on its own thread with this object as its data listener. Each buffer
 * goes to the native decoder, and a "SPARK" token or an address-plus-code token is forwarded to
 * the UltrasoundMessageListener. The last decoded address is remembered, so repeated broadcasts
 * from the same system are logged as refreshes until reset clears it.
 */
package com.cisco.alto.client.pairing;

import com.cisco.splunk.Log;
import com.cisco.wx2.android.room.audiopairing.AudioDataListener;
import com.cisco.wx2.android.room.audiopairing.AudioPairingNative;
import com.cisco.wx2.android.room.audiopairing.AudioSamplerAndroid;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class AndroidPairing implements PairingController, AudioDataListener {
	private static final String LOG_TAG = "Alto " + AndroidPairing.class.getSimpleName();
    private UltrasoundMessageListener listener;
    /**
     * Time of start or of the last logged message, used to measure the interval between pairing
     * messages.
     */
    private long start;
    private byte[] currentCodecAddress;
    private AudioSamplerAndroid audioSamplerAndroid;
    private int noTokenCounter;
	
	@Override
    public void start(UltrasoundMessageListener listener) {
        // The listener is stored before sampling begins, so decoded tokens always have somewhere
        // to go.
        this.listener = listener;
        audioSamplerAndroid = new AudioSamplerAndroid(this);
        start = System.currentTimeMillis();
    	Thread audioThread = new Thread(new Runnable() {
			@Override
			public void run() {
				audioSamplerAndroid.start();
			}
		});
    	audioThread.start();
	}
    
    public void reset() {
    	currentCodecAddress = null;
    }
    
    /**
     * Reads two hex digits per byte, high digit first; for example "0aff" gives {0x0a, (byte)
     * 0xff}. The string must have even length, or the last charAt(i + 1) goes past the end.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    @Override
    public void stopAndWait() {
		if (audioSamplerAndroid != null) {
			audioSamplerAndroid.stopAndWait();
		}
    }
    
    @Override
    public void stop() {
    	if (audioSamplerAndroid != null) {
    		audioSamplerAndroid.stop();
    	}
    }
    
	@Override
	public void audioDataAvailable(FloatBuffer buffer) {
		String token = AudioPairingNative.checkForToken(buffer);
		if (token.length() > 0) {
			if ("SPARK".equals(token)) {
				sparkFound();
			} else {
				tokenFound(token);
			}
		} else {
			// Logs on the first empty buffer and then on every 500th one, keeping verbose output
			// sparse.
			if (noTokenCounter++ % 500 == 0) {
				Log.v(LOG_TAG, "No token");
			}
		}
	}

	private void sparkFound() {
		logPairing(false, "spark");
		listener.sparkDetected();
	}
	
	private void tokenFound(String token) {
		if (!isRunning()) {
			Log.w(LOG_TAG, "Bug: AndroidPairing found token while not running.");
			return;
		}
		Log.d(LOG_TAG, "token=" + token);
		byte[] b = hexStringToByteArray(token);
		String code = token.substring(8).toLowerCase();
        byte[] addr = new byte[4];
        System.arraycopy(b, 0, addr, 0, 4);
        // A token for the same address as the previous one counts as a refresh; after reset the
        // comparison is against null, so the next token is logged as a first pairing.
        boolean refresh = Arrays.equals(addr, currentCodecAddress);
        currentCodecAddress = addr;
        try {
        	String address = InetAddress.getByAddress(addr).getHostAddress();
            logPairing(refresh, address);
			listener.detectedMessage(address, code);
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	private void logPairing(boolean refresh, String address) {
		// Seconds since the previous message or since start; the clock then restarts, so the next
		// log measures its own interval.
		float timePassed = (System.currentTimeMillis() - start) / 1000f;
		start = System.currentTimeMillis();
        ReceptionInfo ri = AudioPairingNative.receptionInfo();
        
        Log.i(LOG_TAG, "AudioPairing got message: " 
        			   + "IP=<sha1>" + address + "</sha1>. " 
        			   + (refresh ? "AudioRefreshPairing=" : "AudioFirstPairing=")
        			   + timePassed + ", "
        			   + "bitsSinceLastMessage=" + ri.bitsSinceLastMessage + ", "
        			   + "errorCorrectionCount=" + ri.errorCorrectionCount + ", "
        			   + "ipOverlayCorrectionCount=" + ri.ipOverlayCorrectionCount + ", "
        			   + "didUseIpOverlay=" + ri.didUseIpOverlay + ", "
        			   + "didUseAverageValues=" + ri.didUseAverageValues + ", "
        			   + "signalLevel=" + ri.signalLevel + ", "
        			   + "noiseLevel=" + ri.noiseLevel + ", "
        			   + "highBandCorrections=" + ri.highBandCorrections + ", "
        			   + "midBandCorrections=" + ri.midBandCorrections + ", "
        			   + "lowBandCorrections=" + ri.lowBandCorrections);
	}

	public boolean isRunning() {
		return audioSamplerAndroid != null && !audioSamplerAndroid.isStopped();
	}

	@Override
	public void recorderNotInitialized() {
		listener.recorderNotInitialized();
	}
}
