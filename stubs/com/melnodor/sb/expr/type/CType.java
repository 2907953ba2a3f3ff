// Stand-in for the engine's API: the type of an evaluated expression.
package com.melnodor.sb.expr.type;

import com.melnodor.sb.Timestamp;

public enum CType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP;

    /** The type of a value as the expression evaluator gives it; null for a null value. */
    public static CType of(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return BOOL;
        } else if (value instanceof Integer) {
            return INT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Number) {
            return DOUBLE;
        } else if (value instanceof Timestamp) {
            return TIMESTAMP;
        }
        return STRING;
    }
}
