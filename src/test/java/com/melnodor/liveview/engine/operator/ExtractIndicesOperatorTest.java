/*
 * Checks how ExtractIndicesOperator plans queries against one table. The scenario first gives the
 * table's layout on port 1: Orders, an index on Sym, and Sym case-insensitive. Each query then
 * arrives on port 0, and its planned form is read back from output port 0. The expectations cover
 * the index chosen, how case-insensitive comparisons are rewritten, and which fields aggregate
 * queries drop.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.List;

import org.junit.Test;

public class ExtractIndicesOperatorTest {
	/**
	 * The port 1 tuple is the last entry in this text, so every query that run appends is
	 * processed after the table's index and schema are known.
	 */
	private static final String SCENARIO = "operator: com.melnodor.liveview.engine.operator.ExtractIndicesOperator\n"
			+ "inputs:\n"
			+ "  - \"(CQSConnectionID string, CQSQueryID string, _PredicateExpr string, _Command int, _MaxRecordsLimit int,"
			+ " _AggExpr string, _GroupBy list(string), _IsAggQuery bool, _TimestampField string, _WindowStartTimeExpr string,"
			+ " _WindowEndTimeExpr string, Sym bool, Sym_Value string)\"\n"
			+ "  - \"(Tablename string, TableType string, SchemaDefinationList list(tuple(name string, type string,"
			+ " IsCaseInsensitive bool)), IndicesList list(tuple(Indices list(string))))\"\n"
			+ "tuples:\n"
			+ "  - {port: 1, values: {Tablename: Orders, IndicesList: [{Indices: [Sym]}], SchemaDefinationList:"
			+ " [{name: Sym, type: string, IsCaseInsensitive: true}, {name: Qty, type: long, IsCaseInsensitive: false}]}}\n";

	private static List<Tuple> run(String... queries) throws Exception {
		StringBuilder yaml = new StringBuilder(SCENARIO);
		for (String query : queries) {
			// Each query gets CQSQueryID q, and the caller's text supplies its other fields as
			// YAML map entries, so that text must be valid inside the braces.
			yaml.append("  - {port: 0, values: {CQSQueryID: q, ").append(query).append("}}\n");
		}
		Runner.Result result = Runner.run(yaml.toString());
		assertTrue(result.errors.toString(), result.errors.isEmpty());
		return result.port(0);
	}

	@Test
	public void plansContinuousQueriesOnTheirIndexElseScansTheTable() throws Exception {
		List<Tuple> out = run("_PredicateExpr: \"Sym == 'IBM' && Qty > 5\", _Command: 3, _MaxRecordsLimit: 10",
				"_PredicateExpr: \"Sym == 'IBM'\", _Command: 1",
				"_PredicateExpr: \"Qty == 5\", _Command: 3",
				"_PredicateExpr: \"Sym == 'IBM'\", _Command: 3, _MaxRecordsLimit: 10, _AggExpr: \"count(*)\", _GroupBy: []");
		assertEquals(4, out.size());
		Tuple indexed = out.get(0);
		assertEquals("Inst_Sym", indexed.getString("_IndexName"));
		// Sym is case-insensitive, so both its field and its literal are lowered ('IBM' becomes
		// 'ibm'), while the Qty term is kept as written.
		assertEquals("lower(Sym) == 'ibm' && Qty > 5", indexed.getString("_PredicateExpr"));
		assertTrue(indexed.getBoolean("Sym"));
		assertEquals("ibm", indexed.getString("Sym_Value"));
		assertEquals(10, indexed.getInt("_MaxRecordsLimit"));
		// The second query (command 1) and the third (no Sym term) are both expected to scan the
		// table.
		assertEquals("inst_Tablescan", out.get(1).getString("_IndexName"));
		assertEquals("inst_Tablescan", out.get(2).getString("_IndexName"));
		Tuple aggregate = out.get(3);
		assertNull(aggregate.getField("_MaxRecordsLimit"));
		assertNull(aggregate.getField("_GroupBy"));
		assertTrue(aggregate.getBoolean("_IsAggQuery"));
	}

	@Test
	public void anEmptyPredicateScansTheWholeTable() throws Exception {
		List<Tuple> out = run("_Command: 3");
		assertEquals("inst_Tablescan", out.get(0).getString("_IndexName"));
		assertEquals("true", out.get(0).getString("_PredicateExpr"));
	}
}
