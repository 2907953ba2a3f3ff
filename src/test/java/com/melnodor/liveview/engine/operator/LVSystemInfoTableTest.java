/*
 * Checks the rows LVSystemInfoTable writes into the LVNodeInfo table. A client query registered
 * before the run records every add and update in the order they arrive, and the whole sequence is
 * compared with one expected list. The two input tuples differ only in usedMemory and in the young
 * collector's figures.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LVSystemInfoTableTest {
    /**
     * Filled by the listener callbacks with one line per event: the kind (A or U), the category,
     * item/name and, for Heap rows only, value and info.
     */
    private final List<String> changes = new ArrayList<>();

    private void record(String how, Tuple row) {
        try {
            String name = row.getString("Item") + "/" + row.getString("Name");
            changes.add(how + " " + row.getString("Category") + " " + name
                    + (name.startsWith("Heap/") ? "=" + row.getString("Value") + "," + row.getString("Info") : ""));
        } catch (Exception e) {
            // The listener callbacks declare no checked exceptions, so a failure while reading the
            // row is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void insertsTheNodeRowsThenUpsertsWhatChanged() throws Exception {
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection("lv://" + Util.getHostName() + ":10080");
        conn.registerQuery(new QueryConfig().setTable("LVNodeInfo"), new AbstractQueryListener() {
            public void tupleAdded(TupleAddedEvent event) {
                record("A", event.getTuple());
            }

            public void tupleUpdated(TupleUpdatedEvent event) {
                record("U", event.getTuple());
            }
        });
        String gc = "[{name: young, count: 4, timeMS: 30}, {name: old, count: 1, timeMS: 200}]";
        Runner.Result r = Runner.run("operator: com.melnodor.liveview.engine.operator.LVSystemInfoTable\n"
                + "inputs: [\"(totalMemory long, freeMemory long, maxMemory long, usedMemory long,"
                + " gcCollectors list(tuple(name string, count long, timeMS long)))\"]\n"
                + "tuples:\n"
                + "  - {values: {totalMemory: 536870912, freeMemory: 1, maxMemory: 2, usedMemory: 104857600, gcCollectors: " + gc + "}}\n"
                + "  - {values: {totalMemory: 536870912, freeMemory: 1, maxMemory: 2, usedMemory: 209715200, gcCollectors: "
                + gc.replace("count: 4, timeMS: 30", "count: 6, timeMS: 45") + "}}\n");
        conn.close();
        assertEquals(2, r.port(0).size());
        assertEquals(536870912L, r.port(0).get(1).getLong("totalMemory"));
        // The expected MiB figures equal bytes divided by 1048576: totalMemory 536870912 gives Max
        // 512, and usedMemory 104857600 and 209715200 give Current 100 and 200. Each collector row
        // holds timeMS as Value and count as Info. The old collector's figures are the same in
        // both tuples, and it gets no update.
        assertEquals(String.join("\n",
                "A System Cores/Count", "A System Cores/LoadAvg", "A System Memory (MiB)/null", "A System OS/Version",
                "A JVM Version/null", "A JVM Home/null", "A JVM Heap/Max (MiB)=512,null",
                "A JVM Heap/young=30,4", "A JVM Heap/old=200,1", "A JVM Heap/Current (MiB)=100,null",
                "U JVM Heap/Max (MiB)=512,null", "U System Cores/LoadAvg",
                "U JVM Heap/young=45,6", "U JVM Heap/Current (MiB)=200,null", "U System Cores/LoadAvg"),
                String.join("\n", changes));
    }
}
