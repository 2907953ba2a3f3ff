// Stand-in for the server's client API: a failure the server or the client reports; its type, when known.
package com.melnodor.liveview.client;

public class LiveViewException extends Exception {
    private final LiveViewExceptionType errorType;

    public LiveViewException(String message, LiveViewExceptionType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public LiveViewExceptionType getErrorType() {
        return errorType;
    }
}
