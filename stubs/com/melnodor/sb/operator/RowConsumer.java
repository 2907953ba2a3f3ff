// Stand-in for the engine's API: receives each row a prepared table query returns.
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public interface RowConsumer {
    void consume(Tuple row) throws StreamBaseException;
}
