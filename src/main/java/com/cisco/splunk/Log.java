/*
 * Logger that writes to the Android log and, for info, warning and error calls, also queues a
 * sanitized, timestamped copy in a shared buffer. StormHTTPClient posts that buffer to Splunk once
 * it holds more than ten lines, or when flush is called. In non-release builds each logging call
 * also keeps an unsanitized copy in a rolling in-memory test log, which copyTestLogToClipboard can
 * hand to the clipboard. Text between the sha1 tags is replaced by a short hash before it reaches
 * the Splunk buffer, but not in the test log.
 */
package com.cisco.splunk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.cisco.alto.client.application.AltoApplication;
import com.cisco.alto.client.update.Version;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement for android.util.Log. Use this whenever splunk reporting is desired
 * 
 * Hash syntax: Use <sha1> TAG before the string to hash and </sha1> after it to hash and write only the first 4 
 * characters of the hash to splunk.
 * 
 */

public class Log {
    public static final String SHA1_END_TAG = "</sha1>";
    public static final String SHA1_START_TAG = "<sha1>";
    private static final int NUMBER_OF_CHARS_TO_SEND = 4;
    /**
     * The buffer is posted when an append takes it past this size, so each automatic batch carries
     * eleven lines.
     */
    private static final int MAX_SIZE = 10;
    private static final String LOG_TAG = "Alto sha1"
                    + Log.class.getSimpleName();
    private static final String ANDROID_SYSLOG = "syslog_android";
    /**
     * Lines waiting for Splunk; every access synchronizes on this list, which also keeps batching
     * and flush from interleaving.
     */
    private static final List<String> log = new ArrayList<String>();
    /**
     * Unsanitized copies kept for the clipboard, capped by appendToTestLog.
     */
    private static final List<String> testLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Read once when the class loads; getProjectId throws for an unrecognized build version, and
     * the exception then surfaces while this class loads.
     */
    private static String projectId = Splunk.getProjectId();
    private static String username = Splunk.getUsername();
    private static String password = Splunk.getPassword();

    private Log() {
    
    }

    /**
     * Sanitizes and timestamps the line before taking the lock, so the error report from
     * sha1Replace runs outside it. Taking the batch and clearing the buffer both happen inside the
     * lock, so a line is neither sent twice nor lost between threads. The network post runs on a
     * new thread outside the lock, so the caller does not wait for it.
     */
    private static void sendToSplunk(String tag, String s) {
        String logLine = prepareLog(tag, s, true);
        String post = null;
        synchronized(log) {
            log.add(logLine);
            if(log.size() > MAX_SIZE) {
                post = postString(log);
                log.clear();
            }
        }
        if(post != null) {
            final String finalPost = post;
            new Thread() {
                @Override
                public void run() {
                    StormHTTPClient.sendEvents(projectId, username, password,
                                               finalPost, ANDROID_SYSLOG);
                }
            }.start();
        }
    }

    /**
     * Builds "tag: line", hashes tagged spans only when sanitize is true, then passes the result
     * through SplunkUtil.timestampify; the test log passes false, so its copy keeps the raw text.
     */
    private static String prepareLog(String tag, String logLine, boolean sanitize) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(": ").append(logLine);
        String loggable = sb.toString();
        if(sanitize) {
            loggable = removeSensitiveInformation(loggable);
        }
        loggable = SplunkUtil.timestampify(loggable);
        return loggable;
    }

    /**
     * Produces the message, a colon, then the full stack trace; the tag is added later by
     * prepareLog.
     */
    private static String prepareLogWithThrowable(String logLine, Throwable throwable) {
        StringWriter sw = new StringWriter();
        sw.write(logLine);
        sw.write(": ");
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        pw.close();
        return sw.toString();
    }

    private static String removeSensitiveInformation(String s) {
        if(s.contains(SHA1_START_TAG)) {
            s = sha1Replace(s);
        }
        return s;
    }

    /**
     * Hashes the span from the first start tag through the first end tag, tags included, and
     * replaces every occurrence of that span with the first four characters of the hash. It then
     * recurses until no start tag is left. For "user <sha1>bob</sha1> joined", the span
     * "<sha1>bob</sha1>" is hashed, giving "user " plus four hash characters plus " joined".
     */
    private static String sha1Replace(String s) {
        int sha1TagStartIndex = s.indexOf(SHA1_START_TAG);
        if(sha1TagStartIndex > -1) {
            int sha1TagEndIndex = s.indexOf(SHA1_END_TAG);
            // A missing end tag or a failed hash leaves the string as it is, tagged text included;
            // the error line itself carries no tag, so logging it does not come back here.
            if(sha1TagEndIndex == -1) {
                e(LOG_TAG, "Error in log message, missing closing tag in sha1 tag");
            } else {
                String toHash = s.substring(0, sha1TagEndIndex + SHA1_END_TAG.length()).substring(sha1TagStartIndex);
                try {
                    //Do the hash
                    String hash = SplunkUtil.sha1Hash(toHash);
                    hash = hash.substring(0, NUMBER_OF_CHARS_TO_SEND);
                    //Remove the tags
                    String stripped = s.replace(toHash, hash);
                    //Check for more hashes
                    s = sha1Replace(stripped);
                } catch(Exception e) {
                    e(LOG_TAG,"Unable to create sha1 hash", e);
                }
            }
        }
        return s;
    }

    /**
     * Posts whatever is buffered on the calling thread while holding the lock, so concurrent
     * logging calls wait for the post; an empty buffer still sends an empty body.
     */
    public static void flush() {
        synchronized(log) {
            String post = postString(log);
            log.clear();
            StormHTTPClient.sendEvents(projectId, username, password, post, ANDROID_SYSLOG);
        }
    }

    /**
     * Ends every line with CRLF, the last one included.
     */
    private static String postString(List<String> log) {
        StringBuilder sb = new StringBuilder();
        for(String s : log) {
            sb.append(s)
                .append("\r\n");
        }
        return sb.toString();
    }


    /**
     * Info, warning and error calls reach Splunk; d and v stay in the Android log and the test
     * log.
     */
    public static void i(String tag, String s) {
        android.util.Log.i(tag, s);
        appendToTestLog(tag, s);
        sendToSplunk(tag, s);
    }

    public static void d(String tag, String s) {
        android.util.Log.d(tag, s);
        appendToTestLog(tag, s);
    }

    public static void v(String tag, String s) {
        android.util.Log.v(tag, s);
        appendToTestLog(tag, s);
    }

    public static void w(String tag, String s) {
        android.util.Log.w(tag, s);
        appendToTestLog(tag, s);
        sendToSplunk(tag, s);
    }

    /**
     * The Android log gets the throwable itself, while the test log and Splunk get the message and
     * stack trace flattened into one string.
     */
    public static void w(String tag, String s, Throwable t) {
        android.util.Log.w(tag, s, t);
        String logLine = prepareLogWithThrowable(s, t);
        appendToTestLog(tag, logLine);
        sendToSplunk(tag, logLine);
    }

    public static void e(String tag, String s) {
        android.util.Log.e(tag, s);
        appendToTestLog(tag, s);
        sendToSplunk(tag, s);
    }

    public static void e(String tag, String s, Throwable t) {
        android.util.Log.e(tag, s, t);
        String logLine = prepareLogWithThrowable(s, t);
        appendToTestLog(tag, logLine);
        sendToSplunk(tag, logLine);
    }

    /**
     * Only non-release builds keep this log. The oldest entry is dropped once more than 100 are
     * held, so at 101 entries one is removed before the next is added, and the list never grows
     * past 101.
     */
    private static void appendToTestLog(String tag, String logLine) {
        if (!Version.isReleaseBuild(Version.getLocalVersion(AltoApplication.getAltoApplicationContext()))) {
            if(testLog.size() > 100) {
                testLog.remove(0);
            }
            testLog.add(prepareLog(tag, logLine, false));
        }
    }

    public static void copyTestLogToClipboard() {
        Context context = AltoApplication.getAltoApplicationContext();
        if (!Version.isReleaseBuild(Version.getLocalVersion(context))) {

            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            StringBuilder logLines = new StringBuilder();
            // The synchronized wrapper guards single calls only, so iterating holds its lock to
            // keep other threads from changing the list during the copy.
            synchronized (testLog) {
                for(String logLine: testLog) {
                    logLines.append(logLine);
                    logLines.append("\n");
                }
            }
            ClipData clip = ClipData.newPlainText("Log", logLines.toString());
            clipboard.setPrimaryClip(clip);
            Toast toast = Toast.makeText(context, "Logs copied to clipboard", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
