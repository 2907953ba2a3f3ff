// Stand-in for the engine's API: an ordered list of named, typed fields.
package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schema {
    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public Schema(String name, Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.put(fields[i].getName(), i);
        }
    }

    public Schema(String name, List<Field> fields) {
        this(name, fields.toArray(new Field[0]));
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public List<Field> fields() {
        return Arrays.asList(fields.clone());
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) throws TupleException {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) throws TupleException {
        Integer index = indexes.get(name);
        if (index == null) {
            throw new TupleException("no field " + name + " in schema " + toHumanString());
        }
        return index;
    }

    public boolean hasField(String name) {
        return indexes.containsKey(name);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    public static Field createField(DataType type, String name) {
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    public static Field createListField(String name, CompleteDataType elementType) {
        return new Field(name, CompleteDataType.forList(elementType));
    }

    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    public String toHumanString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(fields[i].getName()).append(' ').append(fields[i].getCompleteDataType());
        }
        return sb.append(')').toString();
    }

    public String toString() {
        return toHumanString();
    }

    public boolean equals(Object o) {
        return o instanceof Schema && Arrays.equals(fields, ((Schema) o).fields);
    }

    public int hashCode() {
        return Arrays.hashCode(fields);
    }

    /** A named, typed field of a schema. */
    public static class Field {
        private final String name;
        private final String description;
        private final CompleteDataType type;

        public Field(String name, CompleteDataType type) {
            this(name, null, type);
        }

        public Field(String name, DataType type) throws TupleException {
            this(name, null, simple(type));
        }

        public Field(String name, String description, CompleteDataType type) {
            this.name = name;
            this.description = description;
            this.type = type;
        }

        private static CompleteDataType simple(DataType type) throws TupleException {
            try {
                return CompleteDataType.forSimpleType(type);
            } catch (IllegalArgumentException e) {
                throw new TupleException(e.getMessage());
            }
        }

        public String getName() {
            return name;
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public void checkType(CompleteDataType expected) throws TypecheckException {
            if (!type.equals(expected)) {
                throw new TypecheckException("field " + name + " is " + type + ", not " + expected);
            }
        }

        /** The fields of a tuple field, each named with this field's name as prefix: "parent.child". */
        public Field[] getNestedFields() {
            Field[] inner = type.getSchema() == null ? new Field[0] : type.getSchema().getFields();
            Field[] nested = new Field[inner.length];
            for (int i = 0; i < inner.length; i++) {
                nested[i] = new Field(name + "." + inner[i].getName(), inner[i].description, inner[i].type);
            }
            return nested;
        }

        public Schema getSchema() {
            return type.getSchema();
        }

        public boolean equals(Object o) {
            return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).type.equals(type);
        }

        public int hashCode() {
            return name.hashCode() * 31 + type.hashCode();
        }

        public String toString() {
            return name + " " + type;
        }
    }
}
