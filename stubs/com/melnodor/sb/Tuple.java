// Stand-in for the engine's API: one row of values, typed by its schema, each value possibly null.
package com.melnodor.sb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class Tuple {
    private final Schema schema;
    private final Object[] values;

    protected Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public Schema getSchema() {
        return schema;
    }

    public Tuple copy() {
        Tuple copy = new Tuple(schema);
        for (int i = 0; i < values.length; i++) {
            copy.values[i] = values[i] instanceof Tuple ? ((Tuple) values[i]).copy() : values[i];
        }
        return copy;
    }

    public void clear() {
        java.util.Arrays.fill(values, null);
    }

    public boolean isNull(int index) throws TupleException {
        return get(index) == null;
    }

    public boolean isNull(String name) throws TupleException {
        return get(name) == null;
    }

    public Object getField(int index) throws TupleException {
        return get(index);
    }

    public Object getField(String name) throws TupleException {
        return get(name);
    }

    public void setField(int index, Object value) throws TupleException {
        check(index);
        values[index] = schema.getField(index).getCompleteDataType().coerce(value);
    }

    public void setField(String name, Object value) throws TupleException {
        setField(schema.getFieldIndex(name), value);
    }

    public void setNull(String name) throws TupleException {
        setField(name, null);
    }

    public int getInt(int index) throws TupleException {
        return (Integer) nonNull(index, DataType.INT);
    }

    public int getInt(String name) throws TupleException {
        return getInt(schema.getFieldIndex(name));
    }

    public void setInt(int index, int value) throws TupleException {
        setField(index, value);
    }

    public void setInt(String name, int value) throws TupleException {
        setField(name, value);
    }

    public long getLong(int index) throws TupleException {
        return (Long) nonNull(index, DataType.LONG);
    }

    public long getLong(String name) throws TupleException {
        return getLong(schema.getFieldIndex(name));
    }

    public void setLong(int index, long value) throws TupleException {
        setField(index, value);
    }

    public void setLong(String name, long value) throws TupleException {
        setField(name, value);
    }

    public boolean getBoolean(int index) throws TupleException {
        return (Boolean) nonNull(index, DataType.BOOL);
    }

    public boolean getBoolean(String name) throws TupleException {
        return getBoolean(schema.getFieldIndex(name));
    }

    public void setBoolean(int index, boolean value) throws TupleException {
        setField(index, value);
    }

    public void setBoolean(String name, boolean value) throws TupleException {
        setField(name, value);
    }

    public String getString(int index) throws TupleException {
        return (String) typed(index, DataType.STRING);
    }

    public String getString(String name) throws TupleException {
        return getString(schema.getFieldIndex(name));
    }

    public void setString(String name, String value) throws TupleException {
        setField(name, value);
    }

    @SuppressWarnings("rawtypes")
    public List getList(String name) throws TupleException {
        return (List) typed(schema.getFieldIndex(name), DataType.LIST);
    }

    public void setList(String name, List<?> value) throws TupleException {
        setField(name, value);
    }

    public Tuple getTuple(String name) throws TupleException {
        return (Tuple) typed(schema.getFieldIndex(name), DataType.TUPLE);
    }

    public void setTuple(String name, Tuple value) throws TupleException {
        setField(name, value);
    }

    public Timestamp getTimestamp(String name) throws TupleException {
        return (Timestamp) typed(schema.getFieldIndex(name), DataType.TIMESTAMP);
    }

    public void setTimestamp(String name, Timestamp value) throws TupleException {
        setField(name, value);
    }

    public void setBlobBuffer(String name, ByteArrayView value) throws TupleException {
        setField(name, value);
    }

    /** The length of this tuple's serialized form. */
    public int getTupleLength() throws TupleException {
        return toBytes().length;
    }

    /** Writes each field as a null flag and its value, so that equal values give equal bytes. */
    public void serialize(byte[] target, int offset) throws TupleException {
        byte[] bytes = toBytes();
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    private byte[] toBytes() throws TupleException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            for (Object value : values) {
                write(out, value);
            }
        } catch (IOException e) {
            throw new TupleException(e.getMessage());
        }
        return buffer.toByteArray();
    }

    private static void write(DataOutputStream out, Object value) throws IOException, TupleException {
        out.writeBoolean(value == null);
        if (value instanceof Integer) {
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeLong((Long) value);
        } else if (value instanceof Double) {
            out.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Timestamp) {
            out.writeLong(((Timestamp) value).getValue());
        } else if (value instanceof Tuple) {
            out.write(((Tuple) value).toBytes());
        } else if (value instanceof List) {
            out.writeInt(((List<?>) value).size());
            for (Object element : (List<?>) value) {
                write(out, element);
            }
        } else if (value != null) {
            byte[] bytes = value instanceof ByteArrayView ? ((ByteArrayView) value).copyBytes()
                    : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private void check(int index) throws TupleException {
        if (index < 0 || index >= values.length) {
            throw new TupleException("no field " + index + " in schema " + schema.toHumanString());
        }
    }

    private Object get(int index) throws TupleException {
        check(index);
        return values[index];
    }

    private Object get(String name) throws TupleException {
        return values[schema.getFieldIndex(name)];
    }

    private Object typed(int index, DataType type) throws TupleException {
        Object value = get(index);
        if (schema.getField(index).getDataType() != type) {
            throw new TupleException("field " + schema.getField(index) + " is not " + type);
        }
        return value;
    }

    private Object nonNull(int index, DataType type) throws TupleException {
        Object value = typed(index, type);
        if (value == null) {
            throw new NullValueException("field " + schema.getField(index).getName() + " is null");
        }
        return value;
    }

    /** name=value pairs in schema order; nested tuples in parentheses, lists in brackets. */
    public String toString(boolean verbose) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(schema.getField(i).getName()).append('=').append(format(values[i], verbose));
        }
        return sb.append(')').toString();
    }

    private static String format(Object value, boolean verbose) {
        if (value instanceof Tuple) {
            return ((Tuple) value).toString(verbose);
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object element : (List<?>) value) {
                sb.append(sb.length() == 1 ? "" : ", ").append(format(element, verbose));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(value);
    }

    public String toString() {
        return toString(true);
    }

    public boolean equals(Object o) {
        return o instanceof Tuple && ((Tuple) o).schema.equals(schema)
                && java.util.Arrays.equals(((Tuple) o).values, values);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(values);
    }
}
