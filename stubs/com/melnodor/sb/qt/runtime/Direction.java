// Stand-in for the engine's API: the direction of one ordering column of a table query.
package com.melnodor.sb.qt.runtime;

public enum Direction {
    ASCENDING, DESCENDING
}
