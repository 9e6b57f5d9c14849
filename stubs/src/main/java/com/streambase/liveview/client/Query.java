// Stand-in for the table server's client: a registered query, told of changes until closed.
package com.streambase.liveview.client;

public class Query {

    final QueryConfig m_config;
    final AbstractQueryListener m_listener;

    Query(final QueryConfig config, final AbstractQueryListener listener) {
        m_config = config;
        m_listener = listener;
    }

    public void close() {
        TableServer.unregister(this);
        m_listener.queryClosed(new QueryClosedEvent());
    }
}
