// Stand-in for the engine's API: a generated data class; here the group-by key of an aggregate
// accumulator, equal to another when its values are.
package com.melnodor.sb.dataclass.activevoice;

import java.util.List;

public class DataClassBase {
    private final List<Object> values;

    public DataClassBase(List<Object> values) {
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }

    public boolean equals(Object o) {
        return o instanceof DataClassBase && ((DataClassBase) o).values.equals(values);
    }

    public int hashCode() {
        return values.hashCode();
    }

    public String toString() {
        return values.toString();
    }
}
