// Stand-in for the engine client: the sb://host[:port] address of an engine.
package com.streambase.sb.client;

import com.streambase.sb.StreamBaseException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamBaseURI {

    private static final Pattern SB_URI = Pattern.compile("sb://([^:/;]+)(?::([^/;]*))?[/;]?.*");
    private static final int DEFAULT_PORT = 10000;

    private final String m_host;
    private final int m_port;
    private final Map<String, String> m_params;

    public StreamBaseURI(final String uri) throws StreamBaseException {
        final Matcher matcher = SB_URI.matcher(uri);
        if (!matcher.matches()) {
            throw new StreamBaseException("not an sb:// address: " + uri);
        }
        m_host = matcher.group(1);
        try {
            m_port = matcher.group(2) == null ? DEFAULT_PORT : Integer.parseInt(matcher.group(2));
        } catch (final NumberFormatException e) {
            throw new StreamBaseException("port is not a number in " + uri);
        }
        // This stub drops anything after the host and port, such as ;user=name, whereas the engine
        // client's StreamBaseURI parses those parameters.
        m_params = Map.of();
    }

    public StreamBaseURI(final String host, final int port, final Map<String, String> params) {
        m_host = host;
        m_port = port;
        m_params = Map.copyOf(params);
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public String toString() {
        return "sb://" + m_host + ":" + m_port + (m_params.containsKey("user") ? ";user=" + m_params.get("user") : "");
    }
}
