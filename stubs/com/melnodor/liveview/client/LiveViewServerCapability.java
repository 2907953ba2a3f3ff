// Stand-in for the server's client API: what a server can do, asked through LiveViewConnection.hasCapability.
package com.melnodor.liveview.client;

public interface LiveViewServerCapability {
    /** The server lets other servers of the cluster host its tables (and tells its engine URI). */
    interface ExternalLiveViewHosting extends LiveViewServerCapability {
    }
}
