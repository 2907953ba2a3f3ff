// Stand-in for the server's client API: the event that a query failed.
package com.melnodor.liveview.client;

public class QueryExceptionEvent {
    private final LiveViewException exception;

    public QueryExceptionEvent(LiveViewException exception) {
        this.exception = exception;
    }

    public LiveViewException getException() {
        return exception;
    }
}
