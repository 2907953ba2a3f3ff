// Stand-in for the cluster a run stands in (the servers are not here): the in-process server, the
// cluster's other servers and its table directory, all reached in process. The runner sets them
// from its scenario's "liveview" section; without one they stay as they are.
//   liveview:
//     edenDataLayer: true               # the in-process server is the cluster's first data layer node
//     username: u                       # credentials the in-process server asks for (optional)
//     password: p
//     flags: {ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS: true}  # LiveViewProperties.Server
//     tables: {LVNodeInfo: [{Category: JVM, Item: Heap, Name: x, Value: "1", Info: y}]}  # rows of its catalog
//     dtmarket: [{group: g1, lvUri: "lv://peer1:10080"}]
//     servers:                          # lv:// or lvs:// URIs are servers, others engine servers
//       "lv://peer1:10080": {engine: "sb://localhost:10000", externalHosting: true, username: u, password: p}
//       "sb://peer1:10000": {ready: true, tables: {Orders: "(id int, name string)"}}
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveViewCluster {
    /** An engine server of the cluster: whether its ServerStatus says ready, and its tables' schemas. */
    public static class EngineServer {
        public final boolean ready;
        public final Map<String, Schema> tables = new HashMap<>();

        EngineServer(boolean ready) {
            this.ready = ready;
        }
    }

    private static final Pattern URI_PARTS = Pattern.compile("^(\\w+)://(?:[^@/]*@)?([^:/?#]+)(?::(\\d+))?");
    private static volatile LiveViewServer local = new LiveViewServer();
    private static volatile DTMarket dtMarket = new DTMarket();
    private static final Map<String, LiveViewServer> servers = new ConcurrentHashMap<>();
    private static final Map<String, EngineServer> engines = new ConcurrentHashMap<>();

    static LiveViewServer local() {
        return local;
    }

    static DTMarket dtMarket() {
        return dtMarket;
    }

    /** Sets the cluster from a scenario's liveview section; a null section changes nothing. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Map<String, Object> section) throws Exception {
        if (section == null) {
            return;
        }
        LiveViewServer server = new LiveViewServer();
        server.edenDataLayer = Boolean.TRUE.equals(section.get("edenDataLayer"));
        server.username = text(section.get("username"));
        server.password = text(section.get("password"));
        for (Field flag : LiveViewProperties.Server.class.getFields()) {
            flag.setBoolean(null, false);
        }
        for (Map.Entry<String, Object> flag : map(section.get("flags")).entrySet()) {
            LiveViewProperties.Server.class.getField(flag.getKey()).setBoolean(null, Boolean.TRUE.equals(flag.getValue()));
        }
        for (Map.Entry<String, Object> table : map(section.get("tables")).entrySet()) {
            ClusterTable rows = server.getCatalog().getTable(table.getKey());
            if (rows == null) {
                throw new IllegalArgumentException("the server has no table " + table.getKey());
            }
            for (Map<String, Object> row : (List<Map<String, Object>>) table.getValue()) {
                rows.upsert(new ClusterTable.ClusterInfo(text(row.get("Category")), text(row.get("Item")), text(row.get("Name")))
                        .value(text(row.get("Value"))).info(text(row.get("Info"))));
            }
        }
        DTMarket market = new DTMarket();
        for (Map<String, Object> entry : (List<Map<String, Object>>) section.getOrDefault("dtmarket", Collections.emptyList())) {
            market.getTables().add(new DTMarket.TableEntry(text(entry.get("group")), text(entry.get("lvUri"))));
        }
        servers.clear();
        engines.clear();
        for (Map.Entry<String, Object> entry : map(section.get("servers")).entrySet()) {
            Map<String, Object> spec = map(entry.getValue());
            if (entry.getKey().startsWith("lv")) {
                LiveViewServer other = new LiveViewServer();
                other.engineUri = text(spec.get("engine"));
                other.externalHosting = Boolean.TRUE.equals(spec.get("externalHosting"));
                other.username = text(spec.get("username"));
                other.password = text(spec.get("password"));
                servers.put(key(entry.getKey()), other);
            } else {
                EngineServer engine = new EngineServer(!Boolean.FALSE.equals(spec.get("ready")));
                for (Map.Entry<String, Object> table : map(spec.get("tables")).entrySet()) {
                    engine.tables.put(table.getKey(), ExprUtil.parseSchema(text(table.getValue())));
                }
                engines.put(key(entry.getKey()), engine);
            }
        }
        local = server;
        dtMarket = market;
    }

    /** The server a LiveView URI names: the in-process one at this host's liveview port, else the scenario's. */
    public static LiveViewServer liveViewServer(String uri) {
        Matcher parsed = parse(uri);
        if (parsed == null) {
            return null;
        }
        String port = "lv".equals(parsed.group(1)) ? System.getProperty("liveview.port", "10080")
                : "lvs".equals(parsed.group(1)) ? System.getProperty("liveview.ssl.port", "-1") : null;
        if (port != null && parsed.group(2).equalsIgnoreCase(Util.getHostName()) && port.equals(parsed.group(3))) {
            return local;
        }
        return servers.get(key(uri));
    }

    /** The scenario's engine server a URI names, or null. */
    public static EngineServer engineServer(String uri) {
        return engines.get(key(uri));
    }

    /** scheme://host:port, without user, path or query. */
    private static String key(String uri) {
        Matcher parsed = parse(uri);
        return parsed == null ? "" : parsed.group(1) + "://" + parsed.group(2).toLowerCase()
                + (parsed.group(3) == null ? "" : ":" + parsed.group(3));
    }

    /** Scheme, host and port of a URI; a host name may hold characters that java.net.URI refuses, such as '_'. */
    private static Matcher parse(String uri) {
        Matcher parsed = uri == null ? null : URI_PARTS.matcher(uri);
        return parsed != null && parsed.find() ? parsed : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? Collections.emptyMap() : (Map<String, Object>) value;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
