/*
 * Reads the installed version string from a raw resource and the newest one from a text file over
 * HTTP, and classifies version strings. The classes are layered. CI needs a trailing
 * -digits-alphanumeric pair, and local needs "localbuild" in any case. Alpha needs the "android-"
 * prefix, neither of those two, and "alpha" or "beta" in any case. Release needs the prefix and
 * none of the other three.
 */
package com.cisco.alto.client.update;

import android.content.Context;

import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public final class Version {
    private static final String LOG_TAG = "Alto " + Version.class.getSimpleName();

    // URL for text file containing version number for newest version
    private static final String ANDROID_VERSION_URL = "https://updates.example/android/version.txt";

    private Version() {
    }

    /**
     * Checks the version in a text file in a web folder.
     * This can be used to see if an update of the Android client is
     * needed.
     *
     * @return the version or null if unknown
     */
    public static String getServerVersion() {
        InputStream inputStream = null;
        // Lines are joined with no separator, and readLine drops terminators, so "1.2" plus a
        // newline gives "1.2". An empty file gives "", and null comes only from an exception.
        String version = "";

        try {
            inputStream = new URL(ANDROID_VERSION_URL).openConnection().getInputStream();

            Reader isReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(isReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                version += line;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception when checking server version. Exception: " + e);
            // Any failure, network or otherwise, gives null, which callers read as an unknown
            // version.
            version = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Couldn't close stream" + e);
                }
            }
        }

        return version;
    }

    /**
     * Returns the version number on the Android client
     */
    public static String getLocalVersion(Context context) {
        // Only the first line is returned, and it is null if the resource is empty.
        InputStream rawResource = context.getResources().openRawResource(R.raw.version);

        Reader inputStreamreader = new InputStreamReader(rawResource);
        BufferedReader bufferedReader = new BufferedReader(inputStreamreader);

        try {
            return bufferedReader.readLine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // Closing the reader also closes the raw resource stream beneath it.
                bufferedReader.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean isLocalBuild(String versionName) {
        // Case-insensitive, so "LocalBuild" also matches.
        return versionName.toLowerCase().contains("localbuild");
    }

    public static boolean isCIBuild(String versionName) {
        // CI builds end with -<number>-<alphanumeric suffix>
        return versionName.matches(".*-\\d+-[0-9a-zA-Z]+");
    }

    public static boolean isAlphaBuild(String versionName) {
        boolean isAlphaBuild = false;

        // For example "android-2.0-Beta" is alpha, while "android-2.0-beta-3-x1" is CI and so not
        // alpha.
        if (versionName.startsWith("android-")) {
            if (!isCIBuild(versionName)) {
                if (!isLocalBuild(versionName)) {
                    versionName = versionName.toLowerCase();
                    if (versionName.contains("alpha") || versionName.contains("beta")) {
                        isAlphaBuild = true;
                    }
                }
            }
        }
        return isAlphaBuild;
    }

    public static boolean isReleaseBuild(String versionName) {
        boolean isRelease = false;

        // For example "android-3.1" is release, and "3.1" without the prefix is not.
        if (versionName.startsWith("android-")) {
            if (!isLocalBuild(versionName)) {
                if (!isCIBuild(versionName)) {
                    if (!isAlphaBuild(versionName)) {
                        isRelease = true;
                    }
                }
            }
        }
        return isRelease;
    }
}
