// Stand-in for the engine's API: an operator's typecheck failed.
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {
    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
