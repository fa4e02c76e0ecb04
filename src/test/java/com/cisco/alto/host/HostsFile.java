package com.cisco.alto.host;

import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Random;

/**
 * The test JVM resolves the app's outside hosts (update server, log service) through the file
 * its -Djdk.net.hosts.file names (pom.xml: hosts.file, default target/hosts). The JDK reads that
 * file on each lookup but caches each answer (a missing name for 10 s), so the file must be
 * there before the app first looks a name up: surefire makes this listener before any test, and
 * it writes the file, when missing, with a random loopback address of this clone for both names.
 * Tests start the stand-ins where the names point (StandIn).
 */
public class HostsFile extends RunListener {

    public static final String UPDATE_SERVER = "updates.example";
    public static final String LOG_SERVICE = "splunk-tenant.example";

    public HostsFile() {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null || new File(path).exists()) {
            return;
        }
        Random random = new Random();
        String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
        try {
            new File(path).getAbsoluteFile().getParentFile().mkdirs();
            Files.writeString(new File(path).toPath(), address + " " + UPDATE_SERVER + "\n" + address + " " + LOG_SERVICE + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
