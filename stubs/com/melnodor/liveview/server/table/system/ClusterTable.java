// Stand-in for the server's cluster system tables (such as LVNodeInfo): rows of this node's facts,
// keyed by category, item and name. Each change is logged and told to the queries registered on
// the table; a new query first gets the rows as they are, between snapshot markers.
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterTable {
    private static final Logger logger = LoggerFactory.getLogger(ClusterTable.class);
    private static final String[] FIELDS = { "Category", "Item", "Name", "Value", "Info" };

    /** One row: its key (category, item, name; the name may be null) and its value and info. */
    public static class ClusterInfo {
        private final String[] values = new String[FIELDS.length];

        public ClusterInfo(String category, String item, String name) {
            values[0] = category;
            values[1] = item;
            values[2] = name;
        }

        public ClusterInfo value(String value) {
            values[3] = value;
            return this;
        }

        public ClusterInfo info(String info) {
            values[4] = info;
            return this;
        }

        List<String> key() {
            return Arrays.asList(values[0], values[1], values[2]);
        }
    }

    private static class Row {
        final long key;
        final Tuple tuple;

        Row(long key, Tuple tuple) {
            this.key = key;
            this.tuple = tuple;
        }
    }

    private final String name;
    private final Schema schema;
    private final Map<List<String>, Row> rows = new LinkedHashMap<>();
    private final List<AbstractQueryListener> queries = new ArrayList<>();
    private long nextKey = 1;

    public ClusterTable(String name) {
        this.name = name;
        Schema.Field[] fields = new Schema.Field[FIELDS.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Schema.Field(FIELDS[i], CompleteDataType.forString());
        }
        this.schema = new Schema(name, fields);
    }

    public Schema getSchema() {
        return schema;
    }

    /** Adds a row; its key must be new. */
    public synchronized void insert(ClusterInfo info) throws StreamBaseException {
        if (rows.containsKey(info.key())) {
            throw new StreamBaseException(name + " already has a row " + info.key());
        }
        write("insert", info);
    }

    /** Adds the row, or replaces the one with its key. */
    public synchronized void upsert(ClusterInfo info) throws StreamBaseException {
        write("upsert", info);
    }

    private void write(String how, ClusterInfo info) throws StreamBaseException {
        Tuple tuple = schema.createTuple();
        for (int i = 0; i < FIELDS.length; i++) {
            tuple.setField(i, info.values[i]);
        }
        Row old = rows.get(info.key());
        Row row = new Row(old == null ? nextKey++ : old.key, tuple);
        rows.put(info.key(), row);
        logger.info("{} {} {}", name, how, tuple);
        for (AbstractQueryListener query : queries) {
            if (old == null) {
                query.tupleAdded(new TupleAddedEvent(row.key, tuple.copy()));
            } else {
                query.tupleUpdated(new TupleUpdatedEvent(row.key, tuple.copy()));
            }
        }
    }

    /** Sends the query the snapshot (at most maxRows rows), then tells it every change. */
    public synchronized void register(AbstractQueryListener query, int maxRows) {
        query.snapshotBegin(new BeginSnapshotEvent());
        rows.values().stream().limit(maxRows).forEach(row -> query.tupleAdded(new TupleAddedEvent(row.key, row.tuple.copy())));
        query.snapshotEnd(new EndSnapshotEvent());
        queries.add(query);
    }

    public synchronized void unregister(AbstractQueryListener query) {
        queries.remove(query);
    }
}
