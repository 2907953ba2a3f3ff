// Stand-in for the server's client API: receives the events of one registered query; each callback does nothing unless overridden.
package com.melnodor.liveview.client;

public abstract class AbstractQueryListener {
    public void tupleAdded(TupleAddedEvent event) {
    }

    public void tupleUpdated(TupleUpdatedEvent event) {
    }

    public void tupleRemoved(TupleRemovedEvent event) {
    }

    public void snapshotBegin(BeginSnapshotEvent event) {
    }

    public void snapshotEnd(EndSnapshotEvent event) {
    }

    public void exceptionRaised(QueryExceptionEvent event) {
    }

    public void queryClosed(QueryClosedEvent event) {
    }
}
