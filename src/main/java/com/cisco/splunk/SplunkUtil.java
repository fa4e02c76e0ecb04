package com.cisco.splunk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the lines sent to splunk.
 */
public final class SplunkUtil {
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private SplunkUtil() {
    }

    /**
     * @return the SHA-1 of the UTF-8 bytes of text, as 40 lowercase hex digits
     */
    public static String sha1Hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Puts the current local time before the line, e.g. "2015-03-01 14:02:07.123 +0100 line".
     */
    public static String timestampify(String line) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date()) + " " + line;
    }
}
