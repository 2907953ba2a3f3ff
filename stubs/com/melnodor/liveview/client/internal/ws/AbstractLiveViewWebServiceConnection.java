// Stand-in for the server's client internals: the client's connection to a server, here an
// in-process LiveViewServer. Queries run on the server's catalog tables: each gets the snapshot
// (begin, one added event per row, end) and then every change, until the connection closes.
package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.table.system.ClusterTable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractLiveViewWebServiceConnection implements LiveViewConnection {
    private final LiveViewServer server;
    private final Map<AbstractQueryListener, ClusterTable> queries = new LinkedHashMap<>();
    private volatile boolean connected = true;

    protected AbstractLiveViewWebServiceConnection(LiveViewServer server) {
        this.server = server;
    }

    public LiveViewConnectionInfo getLiveViewConnectionInfo() {
        return new LiveViewConnectionInfo(server.engineUri);
    }

    @Override
    public Table getTable(String tableName) throws LiveViewException {
        ClusterTable table = catalogTable(tableName);
        return () -> table.getSchema().getFields();
    }

    private ClusterTable catalogTable(String tableName) throws LiveViewException {
        if (!connected) {
            throw new LiveViewException("connection closed", null);
        }
        ClusterTable table = server.getCatalog().getTable(tableName);
        if (table == null) {
            throw new LiveViewException("no table " + tableName, null);
        }
        return table;
    }

    @Override
    public VersionType getVersion() throws LiveViewException {
        return new VersionType(LiveViewServer.VERSION);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void close() {
        connected = false;
        Map<AbstractQueryListener, ClusterTable> open;
        synchronized (queries) {
            open = new LinkedHashMap<>(queries);
            queries.clear();
        }
        open.forEach((listener, table) -> {
            table.unregister(listener);
            listener.queryClosed(new QueryClosedEvent());
        });
    }

    @Override
    public boolean hasCapability(Class<? extends LiveViewServerCapability> capability) {
        return capability == LiveViewServerCapability.ExternalLiveViewHosting.class && server.externalHosting;
    }

    @Override
    public void registerQuery(QueryConfig config, AbstractQueryListener listener) throws LiveViewException {
        ClusterTable table = catalogTable(config.table);
        String predicate = config.predicate;
        if (predicate != null && !predicate.trim().equalsIgnoreCase("true")) {
            throw new LiveViewException("this stand-in knows only the predicate true, not " + predicate, null);
        }
        synchronized (queries) {
            queries.put(listener, table);
        }
        table.register(listener, config.maxResultSetSize);
    }
}
