// Stand-in for the engine's API (not the engine itself): the base checked exception of the engine.
package com.melnodor.sb;

public class StreamBaseException extends Exception {
    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(Throwable cause) {
        super(cause);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
