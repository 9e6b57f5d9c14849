// Stand-in for the table server's client: connects to the table server, which runs in this process.
package com.streambase.liveview.client;

public final class LiveViewConnectionFactory {

    private LiveViewConnectionFactory() {
    }

    public static LiveViewConnection getConnection(final String uri) throws LiveViewException {
        new ConnectionConfig().setUri(uri);
        return new LiveViewConnection(uri);
    }
}
