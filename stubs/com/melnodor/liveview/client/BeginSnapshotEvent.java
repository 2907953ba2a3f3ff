// Stand-in for the server's client API: the event that a query's snapshot begins.
package com.melnodor.liveview.client;

public class BeginSnapshotEvent {
}
