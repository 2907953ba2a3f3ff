// Stand-in for the engine's API: text in the engine's language could not be parsed.
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;

public class SSQLException extends StreamBaseException {
    public SSQLException(String message) {
        super(message);
    }
}
