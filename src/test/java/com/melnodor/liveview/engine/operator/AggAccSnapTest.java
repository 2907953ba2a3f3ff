/*
 * Runs AggAccSnap over an Orders table with sym declared case-insensitive, sending the same
 * aggregate slice request for connection c1 and query q1 twice. The tests check the per-group
 * output and connection fields with shadow tables on, silence on repeated or empty requests, no
 * output with shadowing off, and a typecheck failure for an unknown table.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.List;

import org.junit.Test;

public class AggAccSnapTest {
	/**
	 * qty>5 drops AAPL (qty 1). IBM and ibm form one group under caseInsensitive with sequence
	 * numbers 7 and 9, and MSFT has 8.
	 */
	private static String scenario(String properties) {
		String query = "  - {values: {CQSConnectionID: c1, CQSQueryID: q1, _ShardNumber: 0, _TaPredicateExpr: \"qty > 5\","
				+ " _AggExpr: \"sum(qty) as total\", _TaGroupBy: [sym]}}\n";
		// The caller's properties come last in the map, so each test chooses the table and shadow
		// setting.
		return "operator: com.melnodor.liveview.engine.operator.AggAccSnap\n"
				+ "properties: {liveviewName: OrdersAgg, queryParameter: \"()\", caseInsensitive: \"(sym string)\", "
				+ properties + "}\n"
				+ "tables:\n"
				+ "  Orders:\n"
				+ "    schema: \"(id long, sym string, qty int, CQSShardSequenceNumber long)\"\n"
				+ "    rows:\n"
				+ "      - {id: 1, sym: IBM, qty: 10, CQSShardSequenceNumber: 7}\n"
				+ "      - {id: 2, sym: MSFT, qty: 20, CQSShardSequenceNumber: 8}\n"
				+ "      - {id: 3, sym: ibm, qty: 30, CQSShardSequenceNumber: 9}\n"
				+ "      - {id: 4, sym: AAPL, qty: 1, CQSShardSequenceNumber: 10}\n"
				+ "inputs: [\"(CQSConnectionID string, CQSQueryID string, _ShardNumber int, _TaPredicateExpr string,"
				+ " _AggExpr string, _TaGroupBy list(string))\"]\n"
				+ "tuples:\n" + query + query;
	}

	@Test
	public void aShadowedSliceEmitsOneRowPerGroupThenUnderflowsSilently() throws Exception {
		Runner.Result result = Runner.run(scenario("tableName: Orders, doShadowTables: true"));
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		List<Tuple> out = result.port(0);
		// Two rows for two groups, although the request is sent twice: the repeat emits nothing.
		assertEquals(2, out.size());
		assertEquals("c1", out.get(0).getString("CQSConnectionID"));
		assertEquals("q1", out.get(0).getString("CQSQueryID"));
		assertEquals(9L, out.get(0).getLong("_MaxCQSShardSequenceNumber"));
		assertEquals(8L, out.get(1).getLong("_MaxCQSShardSequenceNumber"));
	}

	@Test
	public void anUnderflowWithoutGroupByWhoseRowsAreGoneRequeriesWithoutError() throws Exception {
		String slice = "  - {values: {CQSConnectionID: c1, CQSQueryID: q1, _ShardNumber: 0, _AggExpr: \"sum(qty) as total\", ";
		String yaml = scenario("tableName: Orders, doShadowTables: true");
		// Cuts the scenario after "tuples:\n" (8 characters) and supplies three slices without
		// _TaGroupBy; the middle one, qty>99, matches no row.
		Runner.Result result = Runner.run(yaml.substring(0, yaml.indexOf("tuples:\n") + 8) + slice + "_TaPredicateExpr: \"qty > 5\"}}\n"
				+ slice + "_TaPredicateExpr: \"qty > 99\"}}\n" + slice + "_TaPredicateExpr: \"qty > 5\"}}\n");
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		// sent counts every output; only the first slice produces one, and the empty and repeated
		// requests pass without error.
		assertEquals(1, result.sent.size());
	}

	@Test
	public void withoutShadowingNothingIsEmitted() throws Exception {
		Runner.Result result = Runner.run(scenario("tableName: Orders, doShadowTables: false"));
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		// With doShadowTables false, no tuple is emitted on any port and no error is raised.
		assertEquals(0, result.sent.size());
	}

	@Test
	public void anUnknownTableFailsTypecheck() throws Exception {
		Runner.Result result = Runner.run(scenario("tableName: Nope"));
		// The typecheck error message names the missing table.
		assertTrue(result.typecheckError.getMessage().contains("Nope"));
	}
}
