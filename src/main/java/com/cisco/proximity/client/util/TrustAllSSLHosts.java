/*
 * Builds a Volley HurlStack for the request queues that talk to the video systems. Its TLS socket
 * factory uses a trust manager that refuses no certificate chain. Each HTTPS connection the stack
 * opens also gets a host name verifier that accepts every name, while plain HTTP connections pass
 * through unchanged. Every call creates a new trust manager, context and stack, so no state is
 * shared between stacks.
 */
package com.cisco.proximity.client.util;

import com.android.volley.toolbox.HurlStack;
import com.cisco.splunk.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The video systems use self-signed certificates, so HTTPS connections of the request queues that
 * talk to them accept any certificate and any host name. Other connections keep the default checks.
 */
public final class TrustAllSSLHosts {
    private static final String LOG_TAG = "Alto " + TrustAllSSLHosts.class.getSimpleName();

    private TrustAllSSLHosts() {
    }

    /**
     * Returns a Volley stack whose HTTPS connections use a trust-all SSLSocketFactory and HostnameVerifier.
     */
    public static HurlStack trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // An empty issuer list; the check methods above return without throwing,
                        // so no chain is refused.
                        return new X509Certificate[0];
                    }
                }
        };

        // If getInstance or init throws, the error is logged and sslContext stays null, so the
        // stack below is built with no socket factory of its own.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (GeneralSecurityException e) {
            Log.e(LOG_TAG, "Unable to install the trust-all socket factory", e);
        }

        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        return new HurlStack(null, sslContext == null ? null : sslContext.getSocketFactory()) {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // Only HTTPS connections carry a host name verifier; any other connection is
                // returned as it was created.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }
                return connection;
            }
        };
    }
}
