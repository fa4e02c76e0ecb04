package com.cisco.alto.client.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cisco.alto.client.update.UpdateActivity;
import com.cisco.alto.client.update.UpdateManager;
import com.cisco.alto.client.update.UpdateNotification;
import com.cisco.alto.client.update.Version;
import com.cisco.proximity.client.ProximityClient;
import com.cisco.proximity.client.ProximityClientConnectionAdapter;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.UltrasoundProximityClient;
import com.cisco.proximity.client.protocol2.response.InitConnectionStatusResponse;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.AltoExceptionHandler;
import com.cisco.splunk.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the one client shared by all activities, and the state that must outlive a single
 * activity: pending share and call intents, the current activity, the forced update flag and the
 * number of pairings.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class AltoApplication extends Application {
    private static final String LOG_TAG = "Alto " + AltoApplication.class.getSimpleName();

    /**
     * The local version line, read once at start; the log service gets it as the source.
     */
    public static String version;
    private static Context context;
    private static ProximityClient client;

    private Intent pendingShareIntent;
    private Intent pendingCallIntent;
    private Class<? extends Activity> currentActivity;
    private boolean forceUpdateTriggered = false;
    private final AtomicInteger numPairings = new AtomicInteger();

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything logs: Log's static initialiser reads the context and the version.
        context = getApplicationContext();
        version = Version.getLocalVersion(context);

        ACRA.init(this);

        // Created here, on the main thread, because the system finder binds a Handler to the
        // creating thread's Looper.
        client = new UltrasoundProximityClient(context);
        client.addProximityClientConnectionListener(new ProximityClientConnectionAdapter() {
            @Override
            public void initConnectionOk(String address, InitConnectionStatusResponse initConnectionStatusResponse) {
                numPairings.incrementAndGet();
            }
        });

        // Registered after ACRA.init, which installs its own handler, so this one is the default.
        Thread.setDefaultUncaughtExceptionHandler(new AltoExceptionHandler(client.getSnapshotCache()));
    }

    public static Context getAltoApplicationContext() {
        return context;
    }

    public static ProximityClient getClient() {
        return client;
    }

    /**
     * Stops the client, which also drops any pairing, and starts listening for ultrasound again.
     */
    public void restartClient() {
        Log.d(LOG_TAG, "Restarting client");
        client.stop(false);
        client.start();
    }

    /**
     * The check runs on its own thread; when an update is needed the flag, the notification and
     * the update screen are handled on the main thread.
     */
    public void notifyOfSoftwareUpdateIfNeeded() {
        new UpdateManager(this).isUpdateNeeded(new ResultHandler<Boolean>() {
            @Override
            public void result(Boolean updateNeeded) {
                if (updateNeeded) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "Software update needed, showing update screen");
                            forceUpdateTriggered = true;
                            UpdateNotification.showNotification(AltoApplication.this);
                            Intent intent = new Intent(AltoApplication.this, UpdateActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    public boolean isForceUpdateTriggered() {
        return forceUpdateTriggered;
    }

    public Intent getPendingShareIntent() {
        return pendingShareIntent;
    }

    public void setPendingShareIntent(Intent pendingShareIntent) {
        this.pendingShareIntent = pendingShareIntent;
    }

    public Intent getPendingCallIntent() {
        return pendingCallIntent;
    }

    public void setPendingCallIntent(Intent pendingCallIntent) {
        this.pendingCallIntent = pendingCallIntent;
    }

    public Class<? extends Activity> getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Class<? extends Activity> currentActivity) {
        this.currentActivity = currentActivity;
    }

    public int getNumPairings() {
        return numPairings.get();
    }

    public void resetNumPairings() {
        numPairings.set(0);
    }
}
