// Stand-in for the table server's client: which table a query reads, and which rows.
package com.streambase.liveview.client;

public class QueryConfig {

    String m_table;
    String m_predicate;

    public void setQuery(final String table, final String predicate) {
        m_table = table;
        m_predicate = predicate;
    }

    public void setQueryType(final LiveViewQueryType queryType) {
        // The stand-in's queries are all snapshot and continuous.
    }
}
