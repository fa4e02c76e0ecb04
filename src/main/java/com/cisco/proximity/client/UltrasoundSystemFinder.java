/*
 * Listens for ultrasound pairing messages through AndroidPairing and forwards each detection to
 * the owning client. After a detection it stops the listener and posts listenRunnable on a
 * Handler, which resumes listening by calling startSearching. The pause is 30 s normally and 5 s
 * when the code matches the disabled or deactivated token. startSearching and stopSearching both
 * cancel a pending resume, so an explicit call is not overridden by an old timer.
 */
package com.cisco.proximity.client;

import android.os.Handler;

import com.cisco.alto.client.pairing.AndroidPairing;
import com.cisco.alto.client.pairing.UltrasoundMessageListener;
import com.cisco.splunk.Log;

public class UltrasoundSystemFinder implements SystemFinder, UltrasoundMessageListener {

    private static final String LOG_TAG = "Alto " + UltrasoundSystemFinder.class.getSimpleName();
    /**
     * Pause in milliseconds after a normal or spark detection before listening resumes.
     */
    private static final long LISTEN_DELAY = 30000;
    /**
     * Shorter pause used when the code equals DISABLED_TOKEN or DEACTIVATED_TOKEN.
     */
    private static final long LISTEN_DELAY_DISABLED_DEACTIVATED = 5000;

    private static final String DISABLED_TOKEN = "aaaa";
    private static final String DEACTIVATED_TOKEN = "5555";


    private final Handler handler;
    private final AndroidPairing pairing;
    private final Runnable listenRunnable;
    private final UltrasoundProximityClient client;

    public UltrasoundSystemFinder(UltrasoundProximityClient client) {
        this.client = client;
        // The no-argument Handler binds to the creating thread's Looper, so the finder must be
        // built on a thread that has one, and delayed resumes run on that thread.
        handler = new Handler();
        listenRunnable = new Runnable() {
            @Override
            public void run() {
                startSearching();
            }
        };
        pairing = new AndroidPairing();
    }

    @Override
    public void startSearching() {
        Log.d(LOG_TAG, "start listening for ultrasound");
        // Drops any pending delayed resume, so only one restart path is active.
        handler.removeCallbacks(listenRunnable);
        pairing.start(this);
    }

    public void reset() {
        pairing.reset();
    }

    @Override
    public void stopSearching() {
        Log.d(LOG_TAG, "Stop listening for ultrasound");
        // Cancelling before stopAndWait keeps a pending resume from restarting the listener after
        // the stop.
        handler.removeCallbacks(listenRunnable);
        pairing.stopAndWait();
    }

    @Override
    public void detectedMessage(String address, String code) {
        // Exact string match: code "5555" gives deactivated true and a 5000 ms pause, and any
        // unmatched code leaves both flags false and gets 30000 ms.
        final boolean disabled = DISABLED_TOKEN.equals(code);
        final boolean deactivated = DEACTIVATED_TOKEN.equals(code);
        client.systemDetected(address, code, disabled, deactivated);
        // Stops without waiting, unlike stopSearching; the posted resume restarts listening later.
        pairing.stop();
        long listenDelay = LISTEN_DELAY;
        if (disabled || deactivated) {
            listenDelay = LISTEN_DELAY_DISABLED_DEACTIVATED;
        }
        Log.d(LOG_TAG, "Ultrasound message detected. Pausing for " + listenDelay + "ms");
        handler.postDelayed(listenRunnable, listenDelay);
    }

    @Override
    public void sparkDetected() {
        // A spark detection carries no flags, so it always uses the full LISTEN_DELAY.
        pairing.stop();
        client.sparkDetected();
        long listenDelay = LISTEN_DELAY;
        Log.d(LOG_TAG, "Ultrasound message detected. Pausing for " + listenDelay + "ms");
        handler.postDelayed(listenRunnable, listenDelay);
    }

    @Override
    public void recorderNotInitialized() {
        client.recorderNotInitialized();
    }

    @Override
    public boolean isSearching() {
        return pairing.isRunning();
    }
}
