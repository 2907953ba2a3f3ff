// Stand-in for the server's catalog: its system tables by name. Of them this stand-in holds the
// one the project writes and reads, LVNodeInfo.
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.server.table.system.ClusterTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Catalog {
    private final Map<String, ClusterTable> tables = new ConcurrentHashMap<>();

    public Catalog() {
        tables.put("LVNodeInfo", new ClusterTable("LVNodeInfo"));
    }

    /** The table, or null when the catalog has none of that name. */
    public ClusterTable getTable(String tableName) {
        return tables.get(tableName);
    }
}
