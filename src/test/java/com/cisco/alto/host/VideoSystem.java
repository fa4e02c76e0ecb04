package com.cisco.alto.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The video-system stand-in (stubs/videosystem.py) as a child process, on port 443 of a loopback
 * address of its own (127.x.y.z), so runs never meet. The token it prints is what the app's
 * microphone is to hear.
 */
public final class VideoSystem implements Closeable {

    private final Process process;
    private final PrintStream input;
    private final List<String> lines = new ArrayList<>();
    private final String token;

    private VideoSystem(List<String> command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new PrintStream(process.getOutputStream(), true, "UTF-8");
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    System.out.println("[videosystem] " + line);
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "videosystem-output");
        reader.setDaemon(true);
        reader.start();
        String listening = waitFor("listening on", 10000);
        if (listening == null) {
            process.destroyForcibly();
            throw new IOException("The video-system stand-in did not start: " + lines());
        }
        token = waitFor("token ", 1000).substring("token ".length()).trim();
    }

    /** Starts the stand-in with the given options (see python3 stubs/videosystem.py --help). */
    public static VideoSystem start(String... options) throws IOException {
        Random random = new Random();
        String host = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
        List<String> command = new ArrayList<>(Arrays.asList("python3", "-u", new File("stubs/videosystem.py").getAbsolutePath(),
                "--host", host, "--port", "443", "--presented-path", new File("target/presented/presented-N.jpg").getAbsolutePath()));
        command.addAll(Arrays.asList(options));
        return new VideoSystem(command);
    }

    /** The whole ultrasound token: 8 hex digits of its address and its code. */
    public String token() {
        return token;
    }

    /** A room-side command on its standard input. */
    public void command(String line) {
        input.println(line);
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The first line printed that holds the text, waiting for it at most the given time; null if none. */
    public String waitFor(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    @Override
    public void close() {
        command("quit");
        process.destroy();
    }
}
