// Stand-in for the server's client API: the event that a row left a query's result (the tuple may be null).
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleRemovedEvent extends RowEvent {
    public TupleRemovedEvent(Object key, Tuple tuple) {
        super(key, tuple);
    }
}
