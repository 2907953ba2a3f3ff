// Stand-in for the server's client API: what a query asks for. This stand-in selects whole rows and
// knows only the predicate "true"; select expressions and the query type (always snapshot and
// continuous) change nothing.
package com.melnodor.liveview.client;

public class QueryConfig {
    public String table;
    public String predicate;
    public int maxResultSetSize = Integer.MAX_VALUE;

    public QueryConfig setMaxResultSetSize(int max) {
        this.maxResultSetSize = max;
        return this;
    }

    public QueryConfig setQueryType(LiveViewQueryType type) {
        return this;
    }

    public QueryConfig setTable(String table) {
        this.table = table;
        return this;
    }

    public QueryConfig setSelectExprs(String[] exprs) {
        return this;
    }

    public QueryConfig setPredicate(String predicate) {
        this.predicate = predicate;
        return this;
    }
}
