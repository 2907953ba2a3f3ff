// Stand-in for the server's protocol types: what a server tells a client when it connects.
package com.melnodor.liveview.internal.protocol.jaxb;

public class LiveViewConnectionInfo {
    private final String serverURI;

    public LiveViewConnectionInfo(String serverURI) {
        this.serverURI = serverURI;
    }

    /** The URI of the engine server beside the server, or null when it does not tell it. */
    public String getServerURI() {
        return serverURI;
    }
}
