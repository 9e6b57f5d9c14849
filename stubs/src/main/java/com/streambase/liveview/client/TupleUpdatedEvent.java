// Stand-in for the table server's client: an event that a query listener receives, with its row.
package com.streambase.liveview.client;

import com.streambase.sb.Tuple;

public class TupleUpdatedEvent {

    private final Tuple m_tuple;

    TupleUpdatedEvent(final Tuple tuple) {
        m_tuple = tuple;
    }

    public Tuple getTuple() {
        return m_tuple;
    }
}
