// Stand-in for the engine's API: the columns a table query orders its rows by, each with its direction.
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;

import java.util.Arrays;

public class OrderDefinition {
    final String[] columns;
    final Direction[] directions;

    public OrderDefinition(String[] columns, Direction[] directions) {
        this.columns = columns.clone();
        this.directions = directions.clone();
    }

    /** Orders by every field of the key schema, all in one direction; the third argument is unused. */
    public OrderDefinition(Schema keySchema, Direction direction, Object unused) {
        this.columns = keySchema.getFieldNames();
        this.directions = new Direction[columns.length];
        Arrays.fill(directions, direction);
    }
}
