// Stand-in for the table server's client: a connection to the in-process table server.
package com.streambase.liveview.client;

public class LiveViewConnection {

    private final String m_uri;

    LiveViewConnection(final String uri) {
        m_uri = uri;
    }

    public TableAdminManager getTableAdminManager() {
        return new TableAdminManager();
    }

    public Query registerQuery(final QueryConfig config, final AbstractQueryListener listener) {
        final Query query = new Query(config, listener);
        TableServer.register(query);
        return query;
    }

    public String getConnectionURI() {
        return m_uri;
    }

    public void close() {
        // Nothing to release: the server is in this process and each query is closed by its owner.
    }
}
