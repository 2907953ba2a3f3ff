// Stand-in for the engine's API: a field's full type, with the element type of a list and the schema of a tuple.
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CompleteDataType {
    private final DataType type;
    private final CompleteDataType elementType;
    private final Schema schema;

    private CompleteDataType(DataType type, CompleteDataType elementType, Schema schema) {
        this.type = type;
        this.elementType = elementType;
        this.schema = schema;
    }

    public static CompleteDataType forString() {
        return new CompleteDataType(DataType.STRING, null, null);
    }

    public static CompleteDataType forInt() {
        return new CompleteDataType(DataType.INT, null, null);
    }

    public static CompleteDataType forLong() {
        return new CompleteDataType(DataType.LONG, null, null);
    }

    public static CompleteDataType forDouble() {
        return new CompleteDataType(DataType.DOUBLE, null, null);
    }

    public static CompleteDataType forBool() {
        return new CompleteDataType(DataType.BOOL, null, null);
    }

    public static CompleteDataType forBoolean() {
        return forBool();
    }

    public static CompleteDataType forBlob() {
        return new CompleteDataType(DataType.BLOB, null, null);
    }

    public static CompleteDataType forTimestamp() {
        return new CompleteDataType(DataType.TIMESTAMP, null, null);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema);
    }

    /** The complete type of a simple data type; list and tuple need their element type or schema. */
    public static CompleteDataType forSimpleType(DataType type) {
        if (type == DataType.LIST || type == DataType.TUPLE) {
            throw new IllegalArgumentException(type + " needs an element type or a schema");
        }
        return new CompleteDataType(type, null, null);
    }

    public DataType getDataType() {
        return type;
    }

    public Schema getSchema() {
        return schema;
    }

    /** Converts a value to this type's Java form, as the engine stores it; numbers widen, maps become tuples. */
    @SuppressWarnings("unchecked")
    public Object coerce(Object value) throws TupleException {
        if (value == null) {
            return null;
        }
        switch (type.getName()) {
        case "int":
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).intValue();
            }
            break;
        case "long":
            if (value instanceof Long || value instanceof Integer || value instanceof Short) {
                return ((Number) value).longValue();
            }
            break;
        case "double":
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            break;
        case "bool":
            if (value instanceof Boolean) {
                return value;
            }
            break;
        case "string":
            if (value instanceof String) {
                return value;
            }
            break;
        case "timestamp":
            if (value instanceof Timestamp) {
                return value;
            }
            if (value instanceof Number) {
                return new Timestamp(((Number) value).longValue(), false);
            }
            break;
        case "blob":
            if (value instanceof ByteArrayView) {
                return value;
            }
            if (value instanceof byte[]) {
                return ByteArrayView.makeCopiedView((byte[]) value, 0, ((byte[]) value).length);
            }
            if (value instanceof String) {
                byte[] bytes = ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                return ByteArrayView.makeCopiedView(bytes, 0, bytes.length);
            }
            break;
        case "list":
            if (value instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object element : (List<Object>) value) {
                    out.add(elementType.coerce(element));
                }
                return out;
            }
            break;
        case "tuple":
            if (value instanceof Tuple) {
                Tuple in = (Tuple) value;
                if (in.getSchema().equals(schema)) {
                    return in.copy();
                }
                Tuple out = schema.createTuple();
                for (Schema.Field f : schema.getFields()) {
                    if (in.getSchema().hasField(f.getName())) {
                        out.setField(f.getName(), in.getField(f.getName()));
                    }
                }
                return out;
            }
            if (value instanceof Map) {
                Tuple out = schema.createTuple();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    out.setField(e.getKey(), e.getValue());
                }
                return out;
            }
            break;
        default:
        }
        throw new TupleException("a " + value.getClass().getSimpleName() + " value " + value + " is not of type " + this);
    }

    public boolean equals(Object o) {
        if (!(o instanceof CompleteDataType)) {
            return false;
        }
        CompleteDataType other = (CompleteDataType) o;
        return type == other.type && Objects.equals(elementType, other.elementType)
                && Objects.equals(schema, other.schema);
    }

    public int hashCode() {
        return Objects.hash(type.getName(), elementType, schema);
    }

    public String toString() {
        if (type == DataType.LIST) {
            return "list(" + elementType + ")";
        }
        if (type == DataType.TUPLE) {
            return "tuple" + schema.toHumanString();
        }
        return type.getName();
    }
}
