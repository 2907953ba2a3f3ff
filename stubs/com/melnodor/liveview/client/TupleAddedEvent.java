// Stand-in for the server's client API: the event that a row was added to a query's result.
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleAddedEvent {
    private final Object key;
    private final Tuple tuple;

    public TupleAddedEvent(Object key, Tuple tuple) {
        this.key = key;
        this.tuple = tuple;
    }

    /** The row's key in its table. */
    public Object getKey() {
        return key;
    }

    public Tuple getTuple() {
        return tuple;
    }
}
