// Stand-in for the engine's contributed API: turns a tuple into a plain Java object by setting each
// public field of the object from the tuple's field of the same name (fields the tuple lacks, or
// holds null, keep their default).
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

public class LazyPojoize<T> {
    private final Supplier<T> factory;

    /** The second argument (the engine's field-name mapping) is not needed here: names match as they are. */
    public LazyPojoize(Supplier<T> factory, Object nameMapping) {
        this.factory = factory;
    }

    public T apply(Tuple tuple) throws StreamBaseException {
        T pojo = factory.get();
        for (Field field : pojo.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || !tuple.getSchema().hasField(field.getName())) {
                continue;
            }
            Object value = tuple.getField(field.getName());
            if (value == null) {
                continue;
            }
            try {
                Class<?> type = field.getType();
                if (type == double.class) {
                    field.setDouble(pojo, ((Number) value).doubleValue());
                } else if (type == long.class) {
                    field.setLong(pojo, ((Number) value).longValue());
                } else if (type == int.class) {
                    field.setInt(pojo, ((Number) value).intValue());
                } else {
                    field.set(pojo, value);
                }
            } catch (IllegalAccessException | ClassCastException | IllegalArgumentException e) {
                throw new StreamBaseException("cannot set " + field.getName() + " from " + value + ": " + e, e);
            }
        }
        return pojo;
    }
}
