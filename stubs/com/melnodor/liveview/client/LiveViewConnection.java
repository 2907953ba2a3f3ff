// Stand-in for the server's client API: a connection to one server.
package com.melnodor.liveview.client;

import com.melnodor.liveview.internal.protocol.jaxb.VersionType;

public interface LiveViewConnection {
    Table getTable(String tableName) throws LiveViewException;

    VersionType getVersion() throws LiveViewException;

    boolean isConnected();

    /** Closes the connection and each query registered through it. */
    void close();

    boolean hasCapability(Class<? extends LiveViewServerCapability> capability);

    void registerQuery(QueryConfig config, AbstractQueryListener listener) throws LiveViewException;
}
