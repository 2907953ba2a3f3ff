// Stand-in for the server's bean lookup: the in-process server and the cluster's table directory,
// both as the runner scenario set them (LiveViewCluster).
package com.melnodor.liveview.server.util;

import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

public class SpringUtil {
    public static LiveViewServer getLiveViewServer() {
        return LiveViewCluster.local();
    }

    public static DTMarket getDTMarket() {
        return LiveViewCluster.dtMarket();
    }
}
