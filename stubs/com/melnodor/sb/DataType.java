// Stand-in for the engine's API: the kind of a field's type, without element type or nested schema.
package com.melnodor.sb;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataType {
    private static final Map<String, DataType> BY_NAME = new LinkedHashMap<>();
    public static final DataType BOOL = new DataType("bool");
    public static final DataType INT = new DataType("int");
    public static final DataType LONG = new DataType("long");
    public static final DataType DOUBLE = new DataType("double");
    public static final DataType STRING = new DataType("string");
    public static final DataType TIMESTAMP = new DataType("timestamp");
    public static final DataType BLOB = new DataType("blob");
    public static final DataType LIST = new DataType("list");
    public static final DataType TUPLE = new DataType("tuple");

    private final String name;

    private DataType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static DataType forName(String typeName) throws TupleException {
        String key = typeName.trim().toLowerCase();
        DataType type = BY_NAME.get(key.equals("boolean") ? "bool" : key);
        if (type == null) {
            throw new TupleException("unknown data type " + typeName);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
