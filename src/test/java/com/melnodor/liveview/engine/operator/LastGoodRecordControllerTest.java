/*
 * Exercises LastGoodRecordController for table Orders. Port 0 takes client requests, which the
 * operator answers by issuing queries on output port 0. Port 1 feeds back the SN responses to
 * those queries, and port 2 resets the operator. Merged rows for each publisher go back to the
 * requesting connection on output port 1, followed by a row with no PublisherID.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LastGoodRecordControllerTest {
    private static Runner.Result run(int shards, String tuples) throws Exception {
        return Runner.run("operator: com.melnodor.liveview.engine.operator.LastGoodRecordController\n"
                + "name: lgr\nproperties: {tableName: \"'Orders'\", shards: " + shards + "}\n"
                + "inputs:\n  - \"(CQSConnectionID string, PublisherID string, Tablename string)\"\n"
                + "  - \"(CQSConnectionID string, PublisherID string, PublisherSN long, RecoveredFromFile bool, Done bool)\"\n"
                + "  - \"(x int)\"\ntuples:\n" + tuples);
    }

    private static String sn(int query, String publisher, long sn, boolean fromFile) {
        // Responses are tied to a query by connection ID, built here from the container default,
        // the operator name lgr and the query number.
        return "  - {port: 1, values: {CQSConnectionID: default.lgr_Query_" + query + ", PublisherID: " + publisher
                + ", PublisherSN: " + sn + ", RecoveredFromFile: " + fromFile + "}}\n";
    }

    private static String done(int query) {
        return "  - {port: 1, values: {CQSConnectionID: default.lgr_Query_" + query + ", Done: true}}\n";
    }

    private static Map<String, Tuple> byPublisher(List<Tuple> rows) throws Exception {
        Map<String, Tuple> map = new HashMap<>();
        for (Tuple row : rows) {
            map.put(row.getString("PublisherID"), row);
        }
        return map;
    }

    @Test
    public void queuesQueriesMergesResponsesAndResets() throws Exception {
        Runner.Result r = run(1, "  - {port: 0, values: {CQSConnectionID: c1, PublisherID: P1, Tablename: Orders}}\n"
                + "  - {port: 0, values: {CQSConnectionID: c2, Tablename: Orders}}\n"
                + "  - {port: 0, values: {CQSConnectionID: c3, Tablename: Other}}\n"
                + sn(9, "P1", 99, false) + sn(1, "P1", 7, false) + sn(1, "P1", 5, false) + sn(1, "P2", 3, true)
                + done(1) + done(9) + done(1)
                + "  - {port: 2, values: {}}\n" + sn(2, "P1", 1, false) + done(2) + done(2));
        // Some inputs add no rows: responses for query 9, which was never issued, the repeated
        // done(1), and query 2's responses after the port 2 tuple. That is why only three rows
        // come out, and why P1's SN 99 never appears.
        List<Tuple> queries = r.port(0);
        assertEquals(2, queries.size());
        assertEquals("default.lgr_Query_1", queries.get(0).getString("CQSConnectionID"));
        assertEquals("P1", queries.get(0).getString("PublisherID"));
        assertEquals("default.lgr_Query_2", queries.get(1).getString("CQSConnectionID"));
        List<Tuple> rows = r.port(1);
        assertEquals(3, rows.size());
        Map<String, Tuple> map = byPublisher(rows.subList(0, 2));
        assertEquals(5L, map.get("P1").getLong("LowestPublishedSN"));
        // P1's SNs 7 and 5 were not from file, so they set only the published range and leave the
        // persisted one null. P2's single from-file SN 3 gives 3 for both persisted bounds.
        assertEquals(7L, map.get("P1").getLong("HighestPublishedSN"));
        assertTrue(map.get("P1").isNull("LowestPersistedSN"));
        assertEquals(3L, map.get("P2").getLong("LowestPersistedSN"));
        assertEquals(3L, map.get("P2").getLong("HighestPersistedSN"));
        // Rows go back under the requester's connection ID c1, not the query's ID.
        assertEquals("c1", map.get("P2").getString("CQSConnectionID"));
        assertEquals("c1", rows.get(2).getString("CQSConnectionID"));
        assertTrue(rows.get(2).isNull("PublisherID"));
    }

    @Test
    public void persistedLowestIsRaisedOncePerFurtherSnUpToShardsLessOne() throws Exception {
        Runner.Result r = run(2, "  - {port: 0, values: {CQSConnectionID: c1, Tablename: Orders}}\n"
                + sn(1, "P1", 15, true) + sn(1, "P1", 10, true) + sn(1, "P1", 12, true) + sn(1, "P1", 11, true)
                + sn(1, "P2", 4, true) + done(1) + done(1) + done(1));
        Map<String, Tuple> map = byPublisher(r.port(1).subList(0, 2));
        // With two shards, the expected lowest persisted SN is 11, one step above the minimum 10
        // of 15, 10, 12, 11, while the highest stays 15. P2 has only SN 4.
        assertEquals(11L, map.get("P1").getLong("LowestPersistedSN"));
        assertEquals(15L, map.get("P1").getLong("HighestPersistedSN"));
        assertEquals(4L, map.get("P2").getLong("LowestPersistedSN"));
        // Three done(1) tuples still give only the two publisher rows and one row without a
        // publisher.
        assertEquals(3, r.port(1).size());
    }
}
