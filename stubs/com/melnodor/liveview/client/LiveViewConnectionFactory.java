// Stand-in for the server's client API: opens connections. It reaches the in-process server at
// lv://<this host>:<liveview.port> (lvs: <liveview.ssl.port>) and the runner scenario's servers by their
// URI, all in process (LiveViewCluster); any other URI fails. A server that has a username answers
// UNAUTHORIZED unless given that username (and its password, if it has one).
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.util.LiveViewCluster;

public class LiveViewConnectionFactory {
    public static LiveViewConnection getConnection(String uri) throws LiveViewException {
        return getConnection(uri, null, null);
    }

    public static LiveViewConnection getConnection(ConnectionConfig config) throws LiveViewException {
        return getConnection(config.uri, config.username, config.password);
    }

    public static LiveViewConnection getConnection(String uri, String username, String password) throws LiveViewException {
        LiveViewServer server = LiveViewCluster.liveViewServer(uri);
        if (server == null) {
            throw new LiveViewException("cannot connect to " + Util.getSanitizedURI(uri), null);
        }
        if (server.username != null && !(server.username.equals(username)
                && (server.password == null || server.password.equals(password)))) {
            throw new LiveViewException("not authorized at " + Util.getSanitizedURI(uri), LiveViewExceptionType.UNAUTHORIZED);
        }
        return new AbstractLiveViewWebServiceConnection(server) {
        };
    }
}
