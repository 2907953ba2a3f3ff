// Stand-in for the server's client API: the event that a row was added to a query's result.
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleAddedEvent extends RowEvent {
    public TupleAddedEvent(Object key, Tuple tuple) {
        super(key, tuple);
    }
}
