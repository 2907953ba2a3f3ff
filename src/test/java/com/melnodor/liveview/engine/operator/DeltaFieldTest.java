/*
 * Runs DeltaField, whose schema0 property gives the output layout, and checks how each input is
 * reshaped. Fields are copied by name, the query_Note input fills Note, and CQSMessageType is set.
 * Missing CQSInternalID and CQSScopeTransition values are taken from Old. Updates get an _Old
 * tuple and a _DeltaMask blob with one bit per counted field in schema0 order, eight fields per
 * byte.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.List;

import org.junit.Test;

public class DeltaFieldTest {
    @Test
    public void emitsSchema0LayoutWithOldAndDeltaMask() throws Exception {
        // Trace. The first input enters (transition 0). The second changes Price 10→11 (bit 1) and
        // has no Qty against Old's 5 (bit 2), giving 0x06. The third changes Qty 5→6 (bit 2) and
        // takes ID 2 from Old. The fourth changes Price 11→12 (bit 1).
        List<Tuple> out = Runner.run("operator: com.melnodor.liveview.engine.operator.DeltaField\n"
                + "properties:\n  schema0: \"(CQSInternalID long, CQSScopeTransition int, CQSMessageType string, Symbol string, Price double,"
                + " Qty int, Note string, _Old tuple(Symbol string, Price double, Qty int), _DeltaMask blob)\"\n"
                + "inputs: [\"(CQSInternalID long, CQSScopeTransition int, Symbol string, Price double, Qty int, query_Note string,"
                + " Old tuple(CQSInternalID long, CQSScopeTransition int, Symbol string, Price double, Qty int))\"]\n"
                + "tuples:\n"
                + "  - {port: 0, values: {CQSInternalID: 1, CQSScopeTransition: 0, Symbol: IBM, Price: 10.0, Qty: 5, query_Note: hi}}\n"
                + "  - {port: 0, values: {CQSInternalID: 1, CQSScopeTransition: 1, Symbol: IBM, Price: 11.0,"
                + " Old: {CQSInternalID: 1, Symbol: IBM, Price: 10.0, Qty: 5}}}\n"
                + "  - {port: 0, values: {CQSScopeTransition: 1, Symbol: IBM, Price: 11.0, Qty: 6,"
                + " Old: {CQSInternalID: 2, Symbol: IBM, Price: 11.0, Qty: 5}}}\n"
                + "  - {port: 0, values: {CQSInternalID: 3, Symbol: IBM, Price: 12.0, Qty: 6,"
                + " Old: {CQSInternalID: 3, CQSScopeTransition: 1, Symbol: IBM, Price: 11.0, Qty: 6}}}\n").port(0);
        assertEquals(4, out.size());
        Tuple enter = out.get(0);
        assertEquals("QueryResult", enter.getString("CQSMessageType"));
        assertEquals("hi", enter.getString("Note"));
        // An entering tuple (transition 0) gets neither a mask nor an _Old.
        assertTrue(enter.isNull("_DeltaMask") && enter.isNull("_Old"));
        // counted fields: Symbol bit 0, Price bit 1, Qty bit 2; Note (from query_Note) never counts
        assertArrayEquals(new byte[] { 0x06 }, ((ByteArrayView) out.get(1).getField("_DeltaMask")).copyBytes());
        // _Old carries the previous values, here the earlier Price.
        assertEquals(10.0, out.get(1).getTuple("_Old").getField("Price"));
        // This input has no query_Note, so Note stays null.
        assertTrue(out.get(1).isNull("Note"));
        assertArrayEquals(new byte[] { 0x04 }, ((ByteArrayView) out.get(2).getField("_DeltaMask")).copyBytes());
        // The input has no CQSInternalID, so the value 2 comes from Old.
        assertEquals(2L, out.get(2).getLong("CQSInternalID"));
        // a null scope transition is read from Old
        assertEquals(1, out.get(3).getInt("CQSScopeTransition"));
        assertArrayEquals(new byte[] { 0x02 }, ((ByteArrayView) out.get(3).getField("_DeltaMask")).copyBytes());
    }

    @Test
    public void ninthCountedFieldUsesSecondMaskByte() throws Exception {
        // Nine counted fields: a is bit 0 of byte 0, and i, the ninth, is bit 0 of byte 1.
        List<Tuple> out = Runner.run("operator: com.melnodor.liveview.engine.operator.DeltaField\n"
                + "properties: {schema0: \"(CQSScopeTransition int, a int, b int, c int, d int, e int, f int, g int, h int, i int,"
                + " _Old tuple(a int, i int), _DeltaMask blob)\"}\n"
                + "inputs: [\"(CQSScopeTransition int, a int, b int, c int, d int, e int, f int, g int, h int, i int, Old tuple(a int, i int))\"]\n"
                + "tuples:\n  - {port: 0, values: {CQSScopeTransition: 1, a: 2, i: 2, Old: {a: 1, i: 1}}}\n"
                + "  - {port: 0, values: {CQSScopeTransition: 1, a: 1, Old: {a: 1, i: 1}}}\n").port(0);
        // a changes 1→2 and i changes 1→2, so both bytes are 0x01.
        assertArrayEquals(new byte[] { 0x01, 0x01 }, ((ByteArrayView) out.get(0).getField("_DeltaMask")).copyBytes());
        // a value that became null is a change; the mask of the tuple before is cleared
        assertArrayEquals(new byte[] { 0x00, 0x01 }, ((ByteArrayView) out.get(1).getField("_DeltaMask")).copyBytes());
    }
}
