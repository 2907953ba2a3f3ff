// Stand-in for the engine client's API: the URI of an engine server, sb://host:port.
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.net.URI;
import java.net.URISyntaxException;

public class StreamBaseURI {
    private static final int DEFAULT_PORT = 10000;
    private final String host;
    private final int port;

    public StreamBaseURI(String uri) throws StreamBaseException {
        try {
            URI parsed = new URI(uri);
            if (parsed.getHost() == null) {
                throw new StreamBaseException("no host in engine URI " + uri);
            }
            host = parsed.getHost();
            port = parsed.getPort() == -1 ? DEFAULT_PORT : parsed.getPort();
        } catch (URISyntaxException e) {
            throw new StreamBaseException(e);
        }
    }

    public StreamBaseURI(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return "sb://" + host + ":" + port;
    }
}
