// Stand-in for the table server's client: receives a query's snapshot and then its changes.
package com.streambase.liveview.client;

public abstract class AbstractQueryListener {

    public void snapshotBegin(final BeginSnapshotEvent event) {
    }

    public void tupleAdded(final TupleAddedEvent event) {
    }

    public void tupleUpdated(final TupleUpdatedEvent event) {
    }

    public void tupleRemoved(final TupleRemovedEvent event) {
    }

    public void snapshotEnd(final EndSnapshotEvent event) {
    }

    public void exceptionRaised(final QueryExceptionEvent event) {
    }

    public void queryClosed(final QueryClosedEvent event) {
    }
}
