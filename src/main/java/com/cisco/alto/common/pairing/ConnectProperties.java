/*
 * Wraps one ServerAddress as an immutable, serializable value, built either from an existing
 * address or from a properties file that supplies "address" and "port" entries. Equality, hashing
 * and the string form all delegate to the wrapped address, so two instances match exactly when
 * their addresses do.
 */
package com.cisco.alto.common.pairing;

import com.cisco.alto.common.ServerAddress;
import com.cisco.alto.common.Util;
import com.cisco.splunk.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.Properties;

public final class ConnectProperties implements Serializable {

    private final ServerAddress serverAddress;

    private static final String PROPERTY_ADDRESS = "address";
    private static final String PROPERTY_PORT = "port";

    private ConnectProperties(final ServerAddress serverAddress) {
        this.serverAddress = Util.notNull(serverAddress);
    }

    public ServerAddress getServerAddress() {
        return this.serverAddress;
    }

    public static ConnectProperties create(final ServerAddress serverAddress) {
        return new ConnectProperties(serverAddress);
    }

    /**
     * Loads the file with java.util.Properties and passes the raw "address" and "port" strings to
     * ServerAddress.hostPort, so a missing key arrives there as null. Any IOException is rethrown
     * as a RuntimeException with the "No file" message, including a read error on a file that
     * exists. The reader is closed in the finally block either way, and a failure to close is only
     * logged, so a normal return always carries a constructed instance.
     */
    public static ConnectProperties fromPropertyFile(final File propertiesFile) {
        Reader reader = null;

        ConnectProperties result = null;
        try {
            reader = new FileReader(propertiesFile);
            final Properties p = new Properties();
            p.load(reader);
            result = new ConnectProperties(ServerAddress.hostPort(p.getProperty(PROPERTY_ADDRESS), p.getProperty(PROPERTY_PORT)));
        } catch (final IOException ioe) {
            throw new RuntimeException("No file '" + propertiesFile + "' found", ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ioe) {
                    Log.d("ConnectProperties", "Ignoring exception when closing reader.");
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ConnectProperties that = (ConnectProperties)o;
        return serverAddress.equals(that.serverAddress);
    }

    @Override
    public int hashCode() {
        return serverAddress.hashCode();
    }

    @Override
    public String toString() {
        return serverAddress.toString();
    }

}
