// Stand-in for the server's client API: how a query runs (its current rows, then each change).
package com.melnodor.liveview.client;

public enum LiveViewQueryType {
    SNAPSHOT_AND_CONTINUOUS
}
