// Stand-in for the engine's API: a query table held in memory, and the queries prepared on it. A
// query's predicate is an expression (see runtime.Evaluator) over the row's fields and the query's
// parameters; it returns the matching rows in its order, up to its limit (-1: no limit), and a
// delete query removes the rows it returns. An aggregate query gives one row per group:
// _States (one blob per aggregate: its value as text), _GroupByKeys (one blob per group-by field)
// and one field per aggregate named with "as".
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlExpression;

public class TableAccessorImpl implements TableAccessor {
    private static final Pattern ALIAS = Pattern.compile("(?i).*\\sas\\s+(\\w+)\\s*");
    private final Schema schema;
    private final List<Tuple> rows = new ArrayList<>();

    public TableAccessorImpl(Schema schema) {
        this.schema = schema;
    }

    /** For the runner: adds the scenario's tables, {Name: {schema: "(...)", rows: [{field: value}, ...]}}, to a container's. */
    @SuppressWarnings("unchecked")
    public static void addTables(Map<String, TableAccessor> tables, Map<String, Map<String, Object>> spec)
            throws StreamBaseException {
        if (spec == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> table : spec.entrySet()) {
            TableAccessorImpl accessor = new TableAccessorImpl(ExprUtil.parseSchema((String) table.getValue().get("schema")));
            for (Map<String, Object> values : (List<Map<String, Object>>) table.getValue().getOrDefault("rows", List.of())) {
                Tuple row = accessor.schema.createTuple();
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    row.setField(value.getKey(), value.getValue());
                }
                accessor.rows.add(row);
            }
            tables.put(table.getKey(), accessor);
        }
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    /** The schema of the stored rows; this table has no hidden fields. */
    public Schema getPhysicalSchema() {
        return schema;
    }

    public PreparedQuery prepare(String predicate, Schema parameterSchema) throws StreamBaseException {
        return prepare(predicate, parameterSchema, null, QueryPlanner.Flag.NONE, -1, false, false,
                QueryTypecheckInfo.QueryScope.LOCAL_NODE);
    }

    public PreparedQuery prepare(String predicate, Schema parameterSchema, OrderDefinition order,
            QueryPlanner.Flag flag, int limit, boolean isDelete, boolean shared, QueryTypecheckInfo.QueryScope scope)
            throws StreamBaseException {
        if (order != null && flag == QueryPlanner.Flag.NONE) {
            for (String column : order.columns) {
                if (!schema.hasField(column)) {
                    throw new StreamBaseException("cannot order by " + column + ": no such field in " + schema);
                }
            }
        }
        boolean sort = order != null && Arrays.stream(order.columns).allMatch(schema::hasField);
        return new Query(predicate, parameterSchema) {
            @Override
            void run(TableAccessorImpl table, List<Tuple> matching, RowConsumer consumer) throws StreamBaseException {
                if (sort) {
                    matching.sort(table.comparator(order));
                }
                if (limit >= 0 && matching.size() > limit) {
                    matching.subList(limit, matching.size()).clear();
                }
                if (isDelete) {
                    synchronized (table) {
                        table.rows.removeIf(row -> matching.stream().anyMatch(m -> m == row));
                    }
                }
                for (Tuple row : matching) {
                    consumer.consume(row.copy());
                }
            }
        };
    }

    public PreparedQuery prepareAggregate(String predicate, Schema parameterSchema, String[] aggExprs,
            String[] groupBy, boolean shared, QueryTypecheckInfo.QueryScope scope) throws StreamBaseException {
        String[] keys = groupBy == null ? new String[0] : groupBy;
        String aggregates = String.join(",", aggExprs);
        DynAggregateAccumulatorFactory.create(null, aggregates, keys, schema, schema);
        return new Query(predicate, parameterSchema) {
            @Override
            void run(TableAccessorImpl table, List<Tuple> matching, RowConsumer consumer) throws StreamBaseException {
                DynAggregateAccumulator acc = DynAggregateAccumulatorFactory.create(null, aggregates, keys,
                        table.schema, table.schema);
                for (Tuple row : matching) {
                    acc.add(row);
                }
                Schema rowSchema = null;
                for (Tuple values : acc.getDirtyValues()) {
                    if (rowSchema == null) {
                        List<Schema.Field> fields = new ArrayList<>(List.of(
                                new Schema.Field("_States", CompleteDataType.forList(CompleteDataType.forBlob())),
                                new Schema.Field("_GroupByKeys", CompleteDataType.forList(CompleteDataType.forBlob()))));
                        for (int i = 0; i < aggExprs.length; i++) {
                            if (ALIAS.matcher(aggExprs[i]).matches()) {
                                fields.add(values.getSchema().getField(keys.length + i));
                            }
                        }
                        rowSchema = new Schema(null, fields);
                    }
                    Tuple row = rowSchema.createTuple();
                    List<Object> groupByKeys = new ArrayList<>();
                    List<Object> states = new ArrayList<>();
                    for (int i = 0; i < keys.length + aggExprs.length; i++) {
                        Object value = values.getField(i);
                        (i < keys.length ? groupByKeys : states).add(value == null ? null
                                : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                        Matcher alias = ALIAS.matcher(i < keys.length ? "" : aggExprs[i - keys.length]);
                        if (alias.matches()) {
                            row.setField(alias.group(1), value);
                        }
                    }
                    row.setField("_States", states);
                    row.setField("_GroupByKeys", groupByKeys);
                    consumer.consume(row);
                }
            }
        };
    }

    private Comparator<Tuple> comparator(OrderDefinition order) {
        Comparator<Tuple> comparator = (a, b) -> 0;
        for (int i = 0; i < order.columns.length; i++) {
            String column = order.columns[i];
            Comparator<Tuple> byColumn = Comparator.comparing(row -> value(row, column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(order.directions[i] == Direction.DESCENDING ? byColumn.reversed() : byColumn);
        }
        return comparator;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Comparable value(Tuple row, String column) {
        try {
            return (Comparable) row.getField(column);
        } catch (StreamBaseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A prepared query: its predicate, parsed once, picks the rows that run() hands on. */
    private abstract class Query implements PreparedQuery {
        private final JexlExpression predicate;
        private final Schema parameterSchema;

        Query(String predicate, Schema parameterSchema) throws StreamBaseException {
            this.predicate = Evaluator.compile(predicate);
            this.parameterSchema = parameterSchema;
        }

        abstract void run(TableAccessorImpl table, List<Tuple> matching, RowConsumer consumer) throws StreamBaseException;

        @Override
        public CompiledTuple createArgumentTuple() {
            return new CompiledTuple(parameterSchema);
        }

        @Override
        public void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException {
            execute(args, TableAccessorImpl.this, consumer);
        }

        @Override
        public void execute(CompiledTuple args, TableAccessor accessor, RowConsumer consumer) throws StreamBaseException {
            TableAccessorImpl table = (TableAccessorImpl) accessor;
            Map<String, Object> values = new HashMap<>();
            for (Schema.Field field : parameterSchema.getFields()) {
                values.put(field.getName(), args.getField(field.getName()));
            }
            List<Tuple> matching = new ArrayList<>();
            synchronized (table) {
                for (Tuple row : table.rows) {
                    for (Schema.Field field : table.schema.getFields()) {
                        values.put(field.getName(), row.getField(field.getName()));
                    }
                    if (Boolean.TRUE.equals(Evaluator.evaluate(predicate, values))) {
                        matching.add(row);
                    }
                }
            }
            run(table, matching, consumer);
        }
    }
}
