// Stand-in for the server's client API: the event that a query was closed.
package com.melnodor.liveview.client;

public class QueryClosedEvent {
}
