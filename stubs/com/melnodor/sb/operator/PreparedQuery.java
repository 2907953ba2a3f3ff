// Stand-in for the engine's API: a table query prepared once and run with an argument tuple.
package com.melnodor.sb.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.StreamBaseException;

public interface PreparedQuery {
    CompiledTuple createArgumentTuple();

    /** Runs the query on the table it was prepared on. */
    void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException;

    /** Runs the query on the given table, which has the schema it was prepared with. */
    void execute(CompiledTuple args, TableAccessor accessor, RowConsumer consumer) throws StreamBaseException;
}
