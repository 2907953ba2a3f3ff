// Stand-in for the engine client's API: the tuples one dequeue call got, and its status (0 when it got some).
package com.melnodor.sb.client;

import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

public class DequeueResult {
    private final int status;
    private final List<Tuple> tuples;

    public DequeueResult(int status, List<Tuple> tuples) {
        this.status = status;
        this.tuples = tuples;
    }

    public int getStatus() {
        return status;
    }

    public int getTupleCount() {
        return tuples.size();
    }

    public Iterator<Tuple> iterator() {
        return tuples.iterator();
    }
}
