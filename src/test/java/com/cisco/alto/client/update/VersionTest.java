/*
 * Checks how Version sorts version names into local, CI, alpha and release builds.
 */
package com.cisco.alto.client.update;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionTest {

    /**
     * Lists every kind that matches, so a name matching two kinds would show both. The assertions
     * therefore prove that each name matches one kind at most.
     */
    private static String kind(String version) {
        return (Version.isLocalBuild(version) ? "local " : "") + (Version.isCIBuild(version) ? "ci " : "")
                + (Version.isAlphaBuild(version) ? "alpha " : "") + (Version.isReleaseBuild(version) ? "release " : "");
    }

    @Test
    public void versionNamesSortIntoOneBuildKindOrNone() {
        assertEquals("local ", kind("android-2.1-localbuild"));
        assertEquals("local ", kind("2.1-LocalBuild"));
        // A build number and a hash after the version make a CI name, even with beta before them.
        assertEquals("ci ", kind("android-2.1-57-a1b2c3"));
        assertEquals("ci ", kind("android-3.0-beta-12-abc"));
        assertEquals("alpha ", kind("android-3.0-Beta2"));
        assertEquals("alpha ", kind("android-1.0-alpha"));
        assertEquals("release ", kind("android-3.0"));
        // Without the case-sensitive "android-" prefix a name is neither alpha nor release.
        assertEquals("", kind("3.0-beta"));
        assertEquals("", kind("Android-3.0"));
    }
}
