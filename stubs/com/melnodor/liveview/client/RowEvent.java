// Stand-in for the server's client API: what the events of a row in a query's result carry.
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public abstract class RowEvent {
    private final Object key;
    private final Tuple tuple;

    protected RowEvent(Object key, Tuple tuple) {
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
