// Stand-in for the server's client API: the event that a row of a query's result changed (the tuple is the new row).
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleUpdatedEvent extends RowEvent {
    public TupleUpdatedEvent(Object key, Tuple tuple) {
        super(key, tuple);
    }
}
