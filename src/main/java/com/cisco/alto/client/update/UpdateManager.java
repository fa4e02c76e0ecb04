/*
 * Decides on a background thread whether a newer client build should be installed. Each
 * isUpdateNeeded call starts its own thread. checkForUpdate hands exactly one boolean to the
 * handler on that worker thread, not the UI thread. Only builds that are neither local, CI nor
 * release are compared with the server's version string. UPDATE_URL is the download target that
 * the update screen and the notification open.
 */
package com.cisco.alto.client.update;

import android.content.Context;
import android.net.Uri;

import com.cisco.alto.common.Util;
import com.cisco.proximity.client.util.ResultHandler;
import com.cisco.splunk.Log;

public class UpdateManager {
    public static final Uri UPDATE_URL = Uri.parse("https://updates.example/android/client.apk");
    private static final String LOG_TAG = "Alto " + UpdateManager.class.getSimpleName();
    private final Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void isUpdateNeeded(final ResultHandler<Boolean> resultHandler) {
        Util.notNull(resultHandler);

        Thread t = new Thread(new Runnable() {
            public void run() {
                checkForUpdate(resultHandler);
            }
        });
        t.start();
    }

    private void checkForUpdate(ResultHandler<Boolean> resultHandler) {
        String localVersion = Version.getLocalVersion(context);

        Log.i(LOG_TAG, "Installed version = " + localVersion);

        // An "android-1.2" string counts as release and skips the check. "android-1.2-beta" and
        // any string without the "android-" prefix fall through to the server comparison.
        if (Version.isLocalBuild(localVersion)) { // localbuild
            Log.i(LOG_TAG, "Installed version is localbuild. Not checking for update.");
            resultHandler.result(false);
        } else if (Version.isCIBuild(localVersion)) { // CI build
            Log.i(LOG_TAG, "Installed version is CI build. Not checking for update.");
            resultHandler.result(false);
        } else if (Version.isReleaseBuild(localVersion)) { // Release build
            Log.i(LOG_TAG, "Installed version is release build. Not checking for update.");
            resultHandler.result(false);
        } else { // Alpha/beta build
            Log.i(LOG_TAG, "Installed version is alpha/beta build. Checking for update...");
            String serverVersion = Version.getServerVersion();
            // A null server version means the fetch failed, which is treated as no update.
            if (serverVersion == null) {
                Log.w(LOG_TAG, "Not able to check server version. Skipping update check");
                resultHandler.result(false);
            } else if (serverVersion.equals(localVersion)) {
                Log.i(LOG_TAG, "Installed: " + localVersion + " == Server:" + serverVersion + ". Update not needed.");
                resultHandler.result(false);
            } else {
                Log.i(LOG_TAG, "Installed: " + localVersion + " != Server:" + serverVersion + ". Update needed.");
                resultHandler.result(true);
            }
        }
    }
}
