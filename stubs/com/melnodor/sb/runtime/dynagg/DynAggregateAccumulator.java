// Stand-in for the engine's API: accumulates aggregates of table rows per group-by key, and keeps
// which keys changed since their values were last read (dirty) and which lost all their rows at the
// last reset (underflowing).
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Collection;

public interface DynAggregateAccumulator {
    void add(Tuple row) throws StreamBaseException;

    void lock();

    void unlock();

    boolean isLocked();

    /** Drops every group's values; keys that get no row again until the next reset are underflowing. */
    void reset();

    Collection<DataClassBase> getDirtyKeys();

    Collection<DataClassBase> getUnderflowingKeys();

    Tuple getKeyTuple(DataClassBase key);

    void markDirty(DataClassBase key);

    /** Marks every key dirty. */
    void markDirty();

    void clearAllDirtyFlags();

    boolean hasGroupBy();

    /** One tuple per dirty key that has values: its group-by fields, then one field per aggregate; clears the dirty flags. */
    Iterable<Tuple> getDirtyValues();
}
