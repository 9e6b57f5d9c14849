// Stand-in for the table server's client: a query failed.
package com.streambase.liveview.client;

public class QueryExceptionEvent {

    private final Exception m_exception;

    QueryExceptionEvent(final Exception exception) {
        m_exception = exception;
    }

    public Exception getException() {
        return m_exception;
    }
}
