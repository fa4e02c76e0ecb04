/*
 * Posts a block of log text to a Splunk receiver over HTTPS. The query parameters carry the source
 * type, the project id as index, a hashed device id as host and, when known, the app version as
 * source. Both overloads are synchronized on the class, so posts run one at a time and the cached
 * device hash is set only once. The response status decides whether Log records a failure or a
 * success.
 */
package com.cisco.splunk;

import android.provider.Settings;
import android.util.Base64;

import com.cisco.alto.client.application.AltoApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class StormHTTPClient {
    private static final String LINE_SEPARATOR =
                    System.getProperty("line.separator");
    private static final String TAG = "Alto " + StormHTTPClient.class.getSimpleName();
    private static String uuid = null;

    /**
     * Entry point used by Log; it fixes the receiver endpoint and delegates.
     */
    public static synchronized void sendEvents(String projectId,
                                               String username, String password, String eventInput,
                                               String sourcetype) {
        sendEvents("https://splunk-tenant.example:8089/services/receivers/simple",
                   projectId, username, password, eventInput, sourcetype);
    }

    private static synchronized void sendEvents(String splunkCloudInputUrl,
                                                String projectId, String username,
                                                String password, String eventInput,
                                                String sourcetype) {
        // The device id is hashed once and cached; if hashing throws, the raw id is kept and,
        // being non-null, is not hashed on later calls.
        if(uuid == null) {
            uuid = Settings.Secure.getString(AltoApplication.getAltoApplicationContext().getContentResolver(),
                                             Settings.Secure.ANDROID_ID);
            try {
                uuid = SplunkUtil.sha1Hash(uuid);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No sha1 algorithm", e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding for sha1 and utf-8", e);
            }
        }
        StringBuilder urlGetParams = new StringBuilder();
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("sourcetype", sourcetype);
        urlParams.put("index", projectId);
        urlParams.put("host", uuid);
        String version = AltoApplication.version;
        if(version != null) {
            urlParams.put("source", version);
        }

        List<String> listOfParams = new ArrayList<String>();

        // HashMap iteration order is unspecified, so the order of the parameters in the query
        // string is not fixed.
        for(String param : urlParams.keySet()) {
            listOfParams.add(param + "=" + urlParams.get(param));
        }

        // Puts "&" only between entries, giving for example
        // sourcetype=syslog_android&index=alto&host=..., in whatever order the map yields, with no
        // trailing separator.
        Iterator<String> entries = listOfParams.iterator();
        while(entries.hasNext()) {
            urlGetParams.append(entries.next());
            if(entries.hasNext()) {
                urlGetParams.append("&");
            }
        }

        String userCreds = username + ":" + password;
        String basicAuth = null;
        try {
            // NO_WRAP keeps the Base64 text on one line, so the Authorization header contains no
            // newline.
            basicAuth = "Basic " + Base64.encodeToString(userCreds.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Base64 failed", e);
        }
        URL url;
        HttpsURLConnection connection = null;
        try {
            String urlString = splunkCloudInputUrl.concat("?").concat(urlGetParams.toString());
            url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", basicAuth);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setUseCaches (false);
            connection.setAllowUserInteraction(false);
            // Redirects are not followed, so a 3xx reply ends up as a status above 200 and is
            // logged as a failure below.
            connection.setInstanceFollowRedirects(false);


            OutputStreamWriter writer = new
                            OutputStreamWriter(connection.getOutputStream(),
                                               "UTF-8");
            writer.write(eventInput);
            writer.flush();
        } catch (IOException e) {
            // Log.e feeds this line back into Log's Splunk buffer; if that fills a batch, its
            // background post waits on this class lock until the current post finishes.
            Log.e(TAG, "Request failed", e);
        }

        // Get the Response Stream
        try {
            // usually the error stream is null unless there is an error
            InputStream is = connection.getErrorStream();
            if (connection.getErrorStream() == null) {
                is = connection.getInputStream();
            }


            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String responseStr;
            StringBuilder response = new StringBuilder();
            while ((responseStr = br.readLine()) != null) {
                response.append(responseStr);
                response.append(LINE_SEPARATOR);
            }
            br.close();

            // Check to see if the Response from server is above "200"
            if (connection.getResponseCode() > HttpURLConnection.HTTP_OK) {
                Log.e(TAG,
                      "Splunk failure. Response code: " + connection.getResponseCode() + ": " + connection.getResponseMessage() + " " + eventInput);
            } else {
                Log.d(TAG, "Splunk post success. Response code: " +
                       connection.getResponseCode() + ": ");

            }
        } catch (IOException e) {
            Log.e(TAG, "StatusResponse read failed", e);
        } finally {
            // Reached on every path, so the connection is released even when reading fails.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
