// Stand-in for the server's client API: the event that a row left a query's result (the tuple may be null).
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleRemovedEvent {
    private final Object key;
    private final Tuple tuple;

    public TupleRemovedEvent(Object key, Tuple tuple) {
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
