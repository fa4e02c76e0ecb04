package com.cisco.alto.host;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in of stubs/ for a host the app reaches by name (updateserver.py for updates.example,
 * logservice.py for splunk-tenant.example) as a child process, listening where the JVM resolves
 * that name (see HostsFile). What it prints goes to target/stand-ins/SCRIPT.log.
 */
public final class StandIn implements Closeable {

    private final Process process;
    private final File output;

    /** Starts stubs/SCRIPT on the address the host name resolves to, with the given options. */
    public StandIn(String script, String hostName, String... options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "-u", new File("stubs/" + script).getAbsolutePath(),
                "--host", InetAddress.getByName(hostName).getHostAddress()));
        command.addAll(Arrays.asList(options));
        output = new File("target/stand-ins/" + script + ".log");
        output.getParentFile().mkdirs();
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        for (long end = System.currentTimeMillis() + 10000; lines().stream().noneMatch(line -> line.startsWith("listening on")); Thread.sleep(20)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                process.destroyForcibly();
                throw new IOException(script + " did not start: " + lines());
            }
        }
    }

    /** The lines it printed so far. */
    public List<String> lines() {
        try {
            return Files.readAllLines(output.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops it and waits until its port is free again. */
    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
