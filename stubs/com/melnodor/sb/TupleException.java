// Stand-in for the engine's API: a tuple field could not be read or written.
package com.melnodor.sb;

public class TupleException extends StreamBaseException {
    public TupleException(String message) {
        super(message);
    }
}
