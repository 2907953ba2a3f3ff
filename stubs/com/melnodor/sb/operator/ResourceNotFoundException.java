// Stand-in for the engine's API: a named resource is neither on the class path nor in the working folder.
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class ResourceNotFoundException extends StreamBaseException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
