/*
 * Supplies the Splunk index name chosen from the local build version, plus the account name and
 * password that Log passes to StormHTTPClient on each post.
 */
package com.cisco.splunk;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.update.Version;

/**
 * Holds the splunk project id and the splunk credentials.
 *
 */
public class Splunk {
    private static final String RELEASE_PROJECT_ID = "alto";
    private static final String DEVELOPER_PROJECT_ID = "alto-dev";
    private static final String ALPHA_PROJECT_ID = "alto-alpha";
    private static final String LOG_TAG = "Alto " + Splunk.class.getSimpleName();
    private static final String PASSWORD = "";
    private static final String USERNAME = "alto-machine-account";

    private Splunk() {

    }

    /**
     * Checks local and CI builds first for the developer index, then alpha, then release, and the
     * first match wins; any other version throws a RuntimeException. Each call also writes an info
     * line through Log, which queues that line for Splunk.
     */
    public static String getProjectId() {
        String version = Version.getLocalVersion(AltoApplication.getAltoApplicationContext());
        String project;
        if(Version.isLocalBuild(version) || Version.isCIBuild(version)) {
            Log.i(LOG_TAG, "Using developer splunk");
            project = DEVELOPER_PROJECT_ID;
        } else if(Version.isAlphaBuild(version)) {
            Log.i(LOG_TAG, "Using alpha splunk");
            project = ALPHA_PROJECT_ID;
        }
        else if(Version.isReleaseBuild(version)) {
            Log.i(LOG_TAG, "Using release splunk");
            project = RELEASE_PROJECT_ID;
        }
        else {
            throw new RuntimeException("Unknown version: " + version);
        }
        return project;
    }

    /**
     * Encodes the stored constant with the platform default charset, flips the low bit of the
     * second byte, and decodes the bytes back; a value of one byte or less comes back as stored.
     */
    public static String getPassword() {
        byte[] pass = PASSWORD.getBytes();
        if (pass.length > 1) pass[1] = (byte)(pass[1] ^ 1); //Make it harder to find the password by changing only one char
        return new String(pass);
    }

    public static String getUsername() {
        return USERNAME;
    }
}
