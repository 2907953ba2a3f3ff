// Stand-in for the server's client API: the server's settings. The runner scenario's liveview.flags
// section sets these flags for a run (LiveViewCluster).
package com.melnodor.liveview.client;

public class LiveViewProperties {
    public static class Server {
        public static boolean LIVEVIEW_SERVICES_ONLY;
        public static boolean ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS;
    }
}
