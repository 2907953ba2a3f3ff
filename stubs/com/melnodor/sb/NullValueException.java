// Stand-in for the engine's API: a null field was read as a primitive value.
package com.melnodor.sb;

public class NullValueException extends TupleException {
    public NullValueException(String message) {
        super(message);
    }
}
