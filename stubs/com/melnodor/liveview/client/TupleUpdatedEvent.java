// Stand-in for the server's client API: the event that a row of a query's result changed (the tuple is the new row).
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleUpdatedEvent {
    private final Object key;
    private final Tuple tuple;

    public TupleUpdatedEvent(Object key, Tuple tuple) {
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
