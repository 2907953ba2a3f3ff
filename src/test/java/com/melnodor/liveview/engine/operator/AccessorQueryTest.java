/*
 * Runs AccessorQuery against a four-row in-memory Orders table and feeds it query tuples whose
 * _Ta* fields give the predicate, order, limit, skip and delete flag. The rows it emits on port 0
 * are compared through ids(), which renders each as "id/_TaTotalReturned". The expectations show
 * the pattern: rows carry a null total, and each query ends with a tuple holding the count, plus
 * the id of the last matched row or null when none matched. Further tests cover the sortKey
 * property, copyInput, grouped aggregates, a cache shared between partner operators, and typecheck
 * failures.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.Runner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AccessorQueryTest {
	/**
	 * The CQSShardSequenceNumber values matter only for the aggregate test, which reports the
	 * largest per group.
	 */
	private static final String TABLE = "tables:\n"
			+ "  Orders:\n"
			+ "    schema: \"(id long, sym string, qty int, CQSShardSequenceNumber long)\"\n"
			+ "    rows:\n"
			+ "      - {id: 1, sym: IBM, qty: 10, CQSShardSequenceNumber: 7}\n"
			+ "      - {id: 2, sym: MSFT, qty: 20, CQSShardSequenceNumber: 8}\n"
			+ "      - {id: 3, sym: IBM, qty: 30, CQSShardSequenceNumber: 9}\n"
			+ "      - {id: 4, sym: AAPL, qty: 5, CQSShardSequenceNumber: 3}\n";
	/**
	 * The full query input; one test narrows it to the predicate alone and another removes
	 * _TaDirection.
	 */
	private static final String QUERY_INPUT = "inputs: [\"(_TaPredicateExpr string, _TaMaxRecordsLimit int, _TaOrderBy string,"
			+ " _TaDirection string, _TaSkipRows int, _TaTotalReturned int, _TaIsDelete bool)\"]\n";

	/**
	 * The caller's properties are appended after tableName inside the same flow map.
	 */
	private static String scenario(String properties, String tuples) {
		return "operator: com.melnodor.liveview.engine.operator.AccessorQuery\n"
				+ "properties: {tableName: Orders, " + properties + "}\n" + TABLE + QUERY_INPUT + "tuples:\n" + tuples;
	}

	/**
	 * Renders each output as "id/total". The total is "null" when the schema has no
	 * _TaTotalReturned field, and string concatenation turns a null id or total into "null".
	 */
	private static List<Object> ids(List<Tuple> tuples) throws Exception {
		List<Object> ids = new ArrayList<>();
		for (Tuple t : tuples) {
			boolean total = t.getSchema().hasField("_TaTotalReturned");
			ids.add(t.getField("id") + "/" + (total ? t.getField("_TaTotalReturned") : null));
		}
		return ids;
	}

	@Test
	public void queriesFilterOrderLimitSkipCountAndDelete() throws Exception {
		Runner.Result result = Runner.run(scenario("copyInput: false",
				"  - {values: {_TaPredicateExpr: \"qty > 5\", _TaOrderBy: qty, _TaDirection: desc, _TaMaxRecordsLimit: 2}}\n"
						+ "  - {values: {_TaPredicateExpr: \"sym == 'IBM'\", _TaSkipRows: 1}}\n"
						+ "  - {values: {_TaPredicateExpr: \"sym == 'IBM'\", _TaIsDelete: true}}\n"
						+ "  - {values: {_TaPredicateExpr: \"sym == 'IBM'\"}}\n"));
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		// Trace. qty>5 ordered by qty descending with limit 2 gives 3 (30) and 2 (20), then 2/2.
		// IBM with skip 1 drops id 1 and gives 3, then 3/1. The IBM delete emits both matches,
		// then 3/2. The final IBM query finds nothing, null/0, which shows the delete removed
		// them.
		assertEquals(List.of("3/null", "2/null", "2/2", "3/null", "3/1", "1/null", "3/null", "3/2", "null/0"),
				ids(result.port(0)));
	}

	@Test
	public void withoutOrderOrLimitFieldsTheSortKeyOrdersTheRows() throws Exception {
		// The input is reduced to _TaPredicateExpr, so the sortKey property orders the rows: qty>5
		// excludes id 4 and leaves 3,2,1. No total tuple is checked, because the schema has no
		// total field.
		Runner.Result result = Runner.run(scenario("copyInput: false, sortKey: id, sortOrder: DESCENDING",
				"  - {values: {_TaPredicateExpr: \"qty > 5\"}}\n").replace(QUERY_INPUT, "inputs: [\"(_TaPredicateExpr string)\"]\n"));
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		assertEquals(List.of("3/null", "2/null", "1/null"), ids(result.port(0)));
	}

	@Test
	public void copyInputPutsTheInputBesideEachRowAndItsTotal() throws Exception {
		// With copyInput the MSFT query yields row 2 and then 2/1, while qty>99 yields only
		// null/0; the total tuples carry the query's own predicate.
		Runner.Result result = Runner.run(scenario("copyInput: true",
				"  - {values: {_TaPredicateExpr: \"sym == 'MSFT'\"}}\n  - {values: {_TaPredicateExpr: \"qty > 99\"}}\n"));
		List<Tuple> out = result.port(0);
		assertEquals(List.of("2/null", "2/1", "null/0"), ids(out));
		assertEquals("sym == 'MSFT'", out.get(1).getString("_TaPredicateExpr"));
		assertEquals("qty > 99", out.get(2).getString("_TaPredicateExpr"));
	}

	@Test
	public void aggregateQueriesGiveStatesAndKeysPerGroup() throws Exception {
		// qty>5 drops AAPL, leaving IBM (ids 1 and 3) and MSFT (id 2).
		Runner.Result result = Runner.run("operator: com.melnodor.liveview.engine.operator.AccessorQuery\n"
				+ "properties: {tableName: Orders, doAggExprs: true, doShadowTables: true}\n" + TABLE
				+ "inputs: [\"(_TaPredicateExpr string, _TaAggExprs list(string), _TaGroupBy list(string))\"]\n"
				+ "tuples:\n  - {values: {_TaPredicateExpr: \"qty > 5\", _TaAggExprs: [\"sum(qty)\"], _TaGroupBy: [sym]}}\n");
		List<Tuple> out = result.port(0);
		assertEquals(2, out.size());
		assertEquals(List.of(blob("IBM")), out.get(0).getList("_GroupByKeys"));
		// The IBM state holds the sum 10+30 = 40, then 9, which equals the group's largest
		// sequence number of 7 and 9.
		assertEquals(List.of(blob("40"), blob("9")), out.get(0).getList("_States"));
		assertEquals(9L, out.get(0).getLong("_MaxCQSShardSequenceNumber"));
		assertEquals(List.of(blob("MSFT")), out.get(1).getList("_GroupByKeys"));
		assertEquals(8L, out.get(1).getLong("_MaxCQSShardSequenceNumber"));
	}

	private static ByteArrayView blob(String text) {
		// The length comes from text.length(), which equals the byte count only for single-byte
		// text such as these ASCII values.
		return ByteArrayView.makeCopiedView(text.getBytes(), 0, text.length());
	}

	@Test
	public void partnersShareOneCacheAndEachQueriesItsOwnTable() throws Exception {
		// Both runs use one environment, so the shared object registered under "p" outlives the
		// first run.
		Operator.RuntimeEnvironment env = new Operator.RuntimeEnvironment("default", null);
		String query = "  - {values: {_TaPredicateExpr: \"sym == 'IBM'\"}}\n";
		Runner.Result first = Runner.run(scenario("copyInput: false, sharedCachePartner: p", query), env);
		Object cache = env.getSharedObject("p");
		assertNotNull(cache);
		// The second table turns row 3 into MSFT, so IBM matches only row 1, which shows that the
		// second operator queries its own rows while reusing the shared cache.
		Runner.Result second = Runner.run(scenario("copyInput: false, sharedCachePartner: p", query)
				.replace("sym: IBM, qty: 30", "sym: MSFT, qty: 30"), env);
		assertTrue(second.errors.toString(), second.errors.isEmpty());
		// The partner reused the first cache object instead of replacing it.
		assertEquals(cache, env.getSharedObject("p"));
		assertEquals(List.of("1/null", "3/null", "3/2"), ids(first.port(0)));
		assertEquals(List.of("1/null", "1/1"), ids(second.port(0)));
		// The second operator found the query the first one prepared.
		assertFalse(((AccessorQuery.ShardedAccessorCache) cache).putPQ("sym == 'IBM'" + "-" + "-" + "-" + -1 + "-" + false, null));
	}

	@Test
	public void anUnknownTableOrAnOrderWithoutDirectionFailsTypecheck() throws Exception {
		// An unknown table fails at typecheck, and the message names it.
		Runner.Result unknown = Runner.run(scenario("tableName: Nope", ""));
		assertTrue(unknown.typecheckError.getMessage().contains("Nope"));
		// Removing _TaDirection while _TaOrderBy remains must fail typecheck with a message naming
		// the missing field.
		Runner.Result noDirection = Runner.run(scenario("copyInput: false", "").replace(" _TaDirection string,", ""));
		assertTrue(noDirection.typecheckError.getMessage().contains("_TaDirection"));
	}
}
