/*
 * Runs GenerateHashKey with table layouts (shard count and key columns) on port 0 and rows on port
 * 1, then checks the _ShardID on each row leaving port 0. A layout applies to the rows after it
 * until a later layout replaces it. The test recomputes each expected shard itself: from the Java
 * hashCode of the key values as a list, from the internal id when there are no keys, or with
 * XXHash when the container's system property selects it.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.Runner;

import java.util.Arrays;
import java.util.List;

import net.openhft.hashing.LongHashFunction;

import org.junit.Test;

public class GenerateHashKeyTest {
    private static final String INPUTS = "inputs:\n"
            + "  - \"(NumberOfShards int, SchemaDefinationList list(tuple(name string, IsPrimaryKey bool, IsAutoIncr bool)))\"\n"
            + "  - \"(_ShardID int, CQSInternalID long, Symbol string, CQSDataUpdatePredicate string, Venue string, CQSDelete bool, CQSSequenceNumber long)\"\n";
    /**
     * Symbol and Venue form the key in that order; CQSInternalID is listed but is not a key, so it
     * takes no part in the hash.
     */
    private static final String KEYS = "  - {port: 0, values: {NumberOfShards: 4, SchemaDefinationList: [{name: Symbol, IsPrimaryKey: true}, {name: Venue, IsPrimaryKey: true}, {name: CQSInternalID, IsPrimaryKey: false}]}}\n";

    /**
     * The system property key ends in the container name in lower case, so only the XXContainer
     * run selects XXHash, while default has no such property.
     */
    private static List<Tuple> run(String container, String tuples) throws Exception {
        return Runner.run("operator: com.melnodor.liveview.engine.operator.GenerateHashKey\n"
                + "container: " + container + "\n"
                + "systemProperties: {liveview.hash.algo.xxcontainer: XXHash}\n" + INPUTS + "tuples:\n" + tuples).port(0);
    }

    private static int shard(Tuple t) throws Exception {
        return t.getInt("_ShardID");
    }

    @Test
    public void naturalKeyNativeFoldInternalIdAndPresetShards() throws Exception {
        List<Tuple> out = run("default", "  - {port: 1, values: {CQSInternalID: -7, Symbol: IBM}}\n" + KEYS
                + "  - {port: 1, values: {CQSInternalID: 1, Symbol: IBM, Venue: NYSE}}\n"
                + "  - {port: 1, values: {CQSInternalID: 2, Symbol: AAPL}}\n"
                + "  - {port: 1, values: {CQSInternalID: 3, Symbol: IBM, _ShardID: 9, CQSDataUpdatePredicate: \"Symbol == 'IBM'\"}}\n");
        assertEquals(4, out.size());
        // before any layout: internal id, one shard
        assertEquals(0, shard(out.get(0)));
        // The remainder is taken before Math.abs, so the expected shard stays in 0..3 even for a
        // negative hash.
        assertEquals(Math.abs(Arrays.asList("IBM", "NYSE").hashCode() % 4), shard(out.get(1)));
        // A missing Venue enters the key list as null instead of being left out.
        assertEquals(Math.abs(Arrays.asList("AAPL", null).hashCode() % 4), shard(out.get(2)));
        // A row that already carries _ShardID keeps it, even 9, which is above the shard count,
        // and also when it has a CQSDataUpdatePredicate.
        assertEquals(9, shard(out.get(3)));
        assertEquals("NYSE", out.get(1).getString("Venue"));
    }

    @Test
    public void internalIdWithoutKeysAndOneShard() throws Exception {
        List<Tuple> out = run("default", "  - {port: 0, values: {NumberOfShards: 4}}\n"
                + "  - {port: 1, values: {CQSInternalID: 10}}\n"
                + "  - {port: 1, values: {CQSInternalID: -7}}\n"
                + "  - {port: 0, values: {NumberOfShards: 1, SchemaDefinationList: [{name: Symbol, IsPrimaryKey: true}]}}\n"
                + "  - {port: 1, values: {CQSInternalID: 5, Symbol: IBM}}\n");
        // With no key columns, the expected shard is the internal id modulo the shard count: 10 %
        // 4 = 2, and -7 % 4 = -3, which Math.abs turns into 3.
        assertEquals(2, shard(out.get(0)));
        assertEquals(3, shard(out.get(1)));
        assertEquals(0, shard(out.get(2)));
    }

    @Test
    public void xxHashChosenByContainerProperty() throws Exception {
        List<Tuple> out = run("XXContainer", KEYS + "  - {port: 1, values: {CQSInternalID: 1, Symbol: IBM, Venue: NYSE}}\n"
                + "  - {port: 0, values: {NumberOfShards: 4}}\n"
                + "  - {port: 1, values: {CQSInternalID: 6}}\n");
        // XXHash is applied to the key serialized as a tuple of just the key columns in key order,
        // so the test builds that tuple and hashes its bytes.
        Tuple key = ExprUtil.parseSchema("(Symbol string, Venue string)").createTuple();
        key.setField("Symbol", "IBM");
        key.setField("Venue", "NYSE");
        byte[] bytes = new byte[key.getTupleLength()];
        key.serialize(bytes, 0);
        assertEquals(Math.abs(LongHashFunction.xx().hashBytes(bytes) % 4), shard(out.get(0)));
        // A layout without keys makes XXHash hash the internal id as a long.
        assertEquals(Math.abs(LongHashFunction.xx().hashLong(6) % 4), shard(out.get(1)));
    }

    @Test
    public void autoIncrementKeyHashesSequenceNumberAndDeleteHashesDeclaredKey() throws Exception {
        List<Tuple> out = run("default", "  - {port: 0, values: {NumberOfShards: 4, SchemaDefinationList: "
                + "[{name: CQSInternalID, IsPrimaryKey: true, IsAutoIncr: true}, {name: Symbol, IsPrimaryKey: true, IsAutoIncr: false}]}}\n"
                + "  - {port: 1, values: {CQSInternalID: 6, CQSSequenceNumber: 7, Symbol: IBM}}\n"
                + "  - {port: 1, values: {CQSInternalID: 7, CQSSequenceNumber: 6, Symbol: IBM, CQSDelete: true}}\n"
                + "  - {port: 1, values: {CQSInternalID: 7, CQSSequenceNumber: 6, Symbol: IBM, CQSDelete: false}}\n"
                + KEYS + "  - {port: 1, values: {CQSInternalID: 7, Symbol: IBM, Venue: LSE, CQSDelete: true}}\n");
        // The auto-increment key takes CQSSequenceNumber (7) on an insert but CQSInternalID (7) on
        // a delete, so both rows hash to [7, IBM]. The third row is not a delete, so it hashes its
        // sequence number 6.
        int expected = Math.abs(Arrays.asList(7L, "IBM").hashCode() % 4);
        assertEquals(expected, shard(out.get(0)));
        assertEquals(expected, shard(out.get(1)));
        assertEquals(Math.abs(Arrays.asList(6L, "IBM").hashCode() % 4), shard(out.get(2)));
        // a later layout without an auto-increment key hashes deletes on its own keys
        assertEquals(Math.abs(Arrays.asList("IBM", "LSE").hashCode() % 4), shard(out.get(3)));
    }
}
