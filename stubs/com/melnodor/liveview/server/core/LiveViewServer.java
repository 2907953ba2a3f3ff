// Stand-in for the server the engine runs beside, kept in process: its catalog of system tables and
// what the cluster knows of it (set from the runner scenario by LiveViewCluster).
package com.melnodor.liveview.server.core;

public class LiveViewServer {
    public static final String VERSION = "in-process stand-in";

    private final Catalog catalog = new Catalog();
    /** Whether this is the cluster's first data layer node. */
    public boolean edenDataLayer;
    /** The engine server beside it, told to clients; null when it tells none. */
    public String engineUri;
    /** Whether other servers may host its tables. */
    public boolean externalHosting;
    /** When set, a client must give this username (and this password, when set). */
    public String username;
    public String password;

    public Catalog getCatalog() {
        return catalog;
    }

    public boolean isEdenDataLayer() {
        return edenDataLayer;
    }
}
