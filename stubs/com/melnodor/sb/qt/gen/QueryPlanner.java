// Stand-in for the engine's API: options of the table query planner.
package com.melnodor.sb.qt.gen;

public class QueryPlanner {
    /** NONE: sort as the order definition says; SORT_IF_FREE: sort only when the table has its columns. */
    public enum Flag {
        NONE, SORT_IF_FREE
    }
}
