// Stand-in for the server's directory of the cluster's data tables: one entry per table of a server,
// with the group it belongs to and the server's URI. Its entries come from the runner scenario.
package com.melnodor.liveview.server.dtmmarket;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class DTMarket {
    public static class ServerEntry {
        public final String lvUri;

        ServerEntry(String lvUri) {
            this.lvUri = lvUri;
        }
    }

    public static class TableEntry {
        public final String groupName;
        private final ServerEntry server;

        public TableEntry(String groupName, String lvUri) {
            this.groupName = groupName;
            this.server = new ServerEntry(lvUri);
        }

        public ServerEntry serverget() {
            return server;
        }
    }

    private final Collection<TableEntry> tables = new CopyOnWriteArrayList<>();

    public Collection<TableEntry> getTables() {
        return tables;
    }
}
