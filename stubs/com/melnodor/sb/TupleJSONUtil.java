// Stand-in for the engine's API: a tuple's values as a JSON list, in schema order.
package com.melnodor.sb;

import java.util.List;

public class TupleJSONUtil {
    public static String toJSONListString(Tuple tuple) {
        StringBuilder sb = new StringBuilder();
        try {
            appendTuple(sb, tuple);
        } catch (TupleException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static void appendTuple(StringBuilder sb, Tuple tuple) throws TupleException {
        sb.append('[');
        for (int i = 0; i < tuple.getSchema().getFieldCount(); i++) {
            sb.append(i == 0 ? "" : ",");
            append(sb, tuple.getField(i));
        }
        sb.append(']');
    }

    private static void append(StringBuilder sb, Object value) throws TupleException {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Tuple) {
            appendTuple(sb, (Tuple) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                append(sb, list.get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
