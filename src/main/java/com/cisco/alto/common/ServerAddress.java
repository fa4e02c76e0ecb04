/*
 * Holds an immutable host and port pair and builds plain http URLs from it. The factory methods
 * take the port as an int or a numeric string, parse a "host:port" string, or take an IPv4
 * address, and each one ends in the constructor, which rejects a null host. The URL helpers start
 * from toUrl and append a path or query parameters as given. equals and hashCode compare both
 * fields, so instances can be used as map keys.
 */
package com.cisco.alto.common;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static com.cisco.alto.common.Util.notNull;

/** Combination of host/port that addresses a specific server. */
public class ServerAddress implements Serializable
{
    private final String host;
    private final int    port;
    private static final String ADDRESS_PORT_SEPARATOR = ":";

    public ServerAddress(String host, int port)
    {
        notNull(host);

        this.host = host;
        this.port = port;
    }

    static public ServerAddress hostPort(String host, int port)
    {
        notNull(host);

        return new ServerAddress(host, port);
    }

    static public ServerAddress hostPort(String host, String port)
    {
        // Integer.parseInt throws NumberFormatException for a non-numeric port, and the string is
        // not trimmed on this path.
        notNull(host, port);

        return hostPort(host, Integer.parseInt(port));
    }

    /**
     * @param possiblyHostAndPort The string to test
     * @return True if the string contains the host/port separator
     */
    static public boolean isHostPort(String possiblyHostAndPort)
    {
        notNull(possiblyHostAndPort);

        final int separatorIndex = possiblyHostAndPort.indexOf(ADDRESS_PORT_SEPARATOR);

        // This only checks for a colon anywhere, so "host:" returns true even though parseHostPort
        // would then fail on the empty port.
        return separatorIndex >= 0;
    }

    static public ServerAddress parseHostPort(String hostAndPort)
    {
        notNull(hostAndPort);

        final int separatorIndex = hostAndPort.indexOf(ADDRESS_PORT_SEPARATOR);
        if (separatorIndex < 0)
        {
            throw new IllegalArgumentException("No : in " + hostAndPort);
        }

        return hostPort(hostAndPort.substring(0, separatorIndex),
                        hostAndPort.substring(separatorIndex + 1, hostAndPort.length()).trim());
    }

    static public ServerAddress hostPort(Inet4Address address, int port)
    {
        notNull(address);

        return hostPort(address.getHostAddress(), port);
    }

    public String getHost()
    {
        return host;
    }

    public InetAddress getHostAsAddress()
    {
        try
        {
            // This may do a name lookup; an unknown host surfaces as a RuntimeException wrapping
            // the UnknownHostException.
            return InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e);
        }
    }

    public int getPort()
    {
        return port;
    }

    public String toUrl()
    {
        return ( port != 80 ) ? "http://" + host + ":" + port + "/" : "http://" + host + "/";
    }

    public String toUrlWithPath(String keyHttpAddress)
    {
        return toUrl() + keyHttpAddress;
    }

    public String toUrlWithParam(String parameterName, String value)
    {
        return toUrl() + "?" + parameterName + "=" + value;
    }

    public String toUrlWithParam(String parameterName, boolean value)
    {
        return toUrl() + "?" + parameterName + "=" + String.valueOf(value);
    }

    public String toUrlWithParam(String parameterName, int value)
    {
        return toUrlWithParam(parameterName, "" + value);
    }

    public String toUrlWithParams(String parameterName, int value, String parameterName2, int value2, String parameterName3, int value3)
    {
        return toUrlWithParams(parameterName, value, parameterName2, value2) + "&" + parameterName3 + "=" + value3;
    }

    public String toUrlWithParams(String parameterName, int value, String parameterName2, int value2)
    {
        return toUrlWithParam(parameterName, "" + value) + "&" + parameterName2 + "=" + value2;
    }

    public String toUrlWithPathAndParam(String keyHttpAddress, String parameterName, int value)
    {
        return toUrl() + keyHttpAddress + "?" + parameterName + "=" + value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ServerAddress that = (ServerAddress) o;

        if (port != that.port)
        {
            return false;
        }
        if (!host.equals(that.host))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = host.hashCode();
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString()
    {
        // Always includes the port, even 80, so parseHostPort can read the text back.
        return host + ":" + port;
    }
}
