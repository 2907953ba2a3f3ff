// Stand-in for the engine's API: makes an aggregate accumulator from aggregate expressions
// "fn(field) [as alias], ..." with fn one of count, sum, min, max, avg (count(*) counts rows),
// grouped by the given fields; case-insensitive group-by fields group their values lower-cased.
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynAggregateAccumulatorFactory {
    private static final Pattern AGG = Pattern.compile("\\s*(\\w+)\\s*\\(\\s*([\\w*]*)\\s*\\)\\s*(?:(?i:as)\\s+(\\w+))?\\s*");

    public static DynAggregateAccumulator create(String liveviewName, String aggExprs, String[] groupBy,
            Schema tableSchema, Schema physicalSchema) throws StreamBaseException {
        return create(liveviewName, aggExprs, groupBy, tableSchema, physicalSchema, Collections.emptyList());
    }

    public static DynAggregateAccumulator create(String liveviewName, String aggExprs, String[] groupBy,
            Schema tableSchema, Schema physicalSchema, List<String> caseInsensitiveFields) throws StreamBaseException {
        List<Schema.Field> fields = new ArrayList<>();
        for (String g : groupBy) {
            fields.add(new Schema.Field(g, field(physicalSchema, g, aggExprs).getCompleteDataType()));
        }
        List<String[]> aggs = new ArrayList<>();
        for (String expr : aggExprs.split(",")) {
            Matcher m = AGG.matcher(expr);
            String fn = m.matches() ? m.group(1).toLowerCase() : "";
            if (!Set.of("count", "sum", "min", "max", "avg").contains(fn)
                    || (!fn.equals("count") && (m.group(2).isEmpty() || m.group(2).equals("*")))) {
                throw new StreamBaseException("cannot aggregate \"" + expr.trim() + "\" in " + aggExprs);
            }
            String arg = m.group(2).isEmpty() || m.group(2).equals("*") ? null : m.group(2);
            CompleteDataType type = fn.equals("count") ? CompleteDataType.forLong()
                    : fn.equals("avg") ? CompleteDataType.forDouble()
                    : field(physicalSchema, arg, aggExprs).getCompleteDataType();
            if (fn.equals("sum")) {
                type = type.getDataType() == DataType.DOUBLE ? type : CompleteDataType.forLong();
            }
            fields.add(new Schema.Field(m.group(3) != null ? m.group(3) : expr.trim(), type));
            aggs.add(new String[] { fn, arg });
        }
        return new Accumulator(groupBy, aggs, caseInsensitiveFields, new Schema(liveviewName, fields));
    }

    private static Schema.Field field(Schema schema, String name, String aggExprs) throws StreamBaseException {
        try {
            return schema.getField(name);
        } catch (TupleException e) {
            throw new StreamBaseException("aggregating " + aggExprs + ": " + e.getMessage(), e);
        }
    }

    private static class Accumulator implements DynAggregateAccumulator {
        private final String[] groupBy;
        private final List<String[]> aggs;
        private final List<String> caseInsensitive;
        private final Schema valueSchema;
        /** Per key, per aggregate: {count, value} (value: sum, min or max; the sum for avg). */
        private final Map<DataClassBase, Object[][]> groups = new LinkedHashMap<>();
        private final Set<DataClassBase> dirty = new LinkedHashSet<>();
        private Set<DataClassBase> keysAtReset = new LinkedHashSet<>();
        private final ReentrantLock lock = new ReentrantLock();

        Accumulator(String[] groupBy, List<String[]> aggs, List<String> caseInsensitive, Schema valueSchema) {
            this.groupBy = groupBy;
            this.aggs = aggs;
            this.caseInsensitive = caseInsensitive;
            this.valueSchema = valueSchema;
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void add(Tuple row) throws StreamBaseException {
            List<Object> keyValues = new ArrayList<>();
            for (String g : groupBy) {
                Object v = row.getField(g);
                keyValues.add(v instanceof String && caseInsensitive.contains(g) ? ((String) v).toLowerCase() : v);
            }
            DataClassBase key = new DataClassBase(keyValues);
            Object[][] states = groups.computeIfAbsent(key, k -> new Object[aggs.size()][]);
            for (int i = 0; i < aggs.size(); i++) {
                String fn = aggs.get(i)[0];
                Object v = aggs.get(i)[1] == null ? null : row.getField(aggs.get(i)[1]);
                Object[] s = states[i] == null ? (states[i] = new Object[] { 0L, null }) : states[i];
                if (fn.equals("count") ? aggs.get(i)[1] != null && v == null : v == null) {
                    continue;
                }
                s[0] = (Long) s[0] + 1;
                if (fn.equals("sum") || fn.equals("avg")) {
                    boolean exact = v instanceof Integer || v instanceof Long;
                    s[1] = s[1] == null ? (exact ? (Object) ((Number) v).longValue() : ((Number) v).doubleValue())
                            : exact && s[1] instanceof Long ? (Object) ((Long) s[1] + ((Number) v).longValue())
                            : ((Number) s[1]).doubleValue() + ((Number) v).doubleValue();
                } else if (fn.equals("min") || fn.equals("max")) {
                    int c = s[1] == null ? 0 : ((Comparable) v).compareTo(s[1]);
                    s[1] = s[1] == null || (fn.equals("min") ? c < 0 : c > 0) ? v : s[1];
                }
            }
            dirty.add(key);
        }

        @Override
        public void lock() {
            lock.lock();
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public boolean isLocked() {
            return lock.isLocked();
        }

        @Override
        public void reset() {
            keysAtReset = new LinkedHashSet<>(groups.keySet());
            groups.clear();
        }

        @Override
        public Collection<DataClassBase> getDirtyKeys() {
            return new ArrayList<>(dirty);
        }

        @Override
        public Collection<DataClassBase> getUnderflowingKeys() {
            List<DataClassBase> keys = new ArrayList<>(keysAtReset);
            keys.removeAll(groups.keySet());
            return keys;
        }

        @Override
        public Tuple getKeyTuple(DataClassBase key) {
            Tuple t = new Schema(null, java.util.Arrays.copyOf(valueSchema.getFields(), groupBy.length)).createTuple();
            try {
                for (int i = 0; i < groupBy.length; i++) {
                    t.setField(i, key.getValues().get(i));
                }
            } catch (TupleException e) {
                throw new IllegalStateException(e);
            }
            return t;
        }

        @Override
        public void markDirty(DataClassBase key) {
            dirty.add(key);
        }

        @Override
        public void markDirty() {
            dirty.addAll(groups.keySet());
        }

        @Override
        public void clearAllDirtyFlags() {
            dirty.clear();
        }

        @Override
        public boolean hasGroupBy() {
            return groupBy.length > 0;
        }

        @Override
        public Iterable<Tuple> getDirtyValues() {
            List<Tuple> values = new ArrayList<>();
            try {
                for (DataClassBase key : dirty) {
                    Object[][] states = groups.get(key);
                    if (states == null) {
                        continue;
                    }
                    Tuple t = valueSchema.createTuple();
                    for (int i = 0; i < groupBy.length; i++) {
                        t.setField(i, key.getValues().get(i));
                    }
                    for (int i = 0; i < aggs.size(); i++) {
                        Object[] s = states[i];
                        long count = (Long) s[0];
                        Object value = aggs.get(i)[0].equals("count") ? (Object) count
                                : aggs.get(i)[0].equals("avg") ? (count == 0 ? null : ((Number) s[1]).doubleValue() / count)
                                : s[1];
                        t.setField(groupBy.length + i, value);
                    }
                    values.add(t);
                }
            } catch (TupleException e) {
                throw new IllegalStateException(e);
            }
            dirty.clear();
            return values;
        }
    }
}
