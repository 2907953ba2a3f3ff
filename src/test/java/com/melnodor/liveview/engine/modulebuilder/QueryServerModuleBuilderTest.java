/*
 * Drives QueryServerModuleBuilder with a temporary folder as cqsHome. Table configuration tuples
 * of schema PORT0 go to port 0, and backup requests of schema PORT1 go to port 1. The build tests
 * check the module files written to TableInstances/<Tablename>, each table's late binding
 * connections on output 1, and the tables whose sbar is built on server start on output 0. They
 * also show that one table's failure neither stops the next table nor leaks its connections into
 * it. The backup test checks which files of a table's data folder get a .restore copy name.
 */
package com.melnodor.liveview.engine.modulebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryServerModuleBuilderTest {
	/**
	 * cqsHome is filled with the temporary root; "${CQS_HOME}" in DataDir resolves to it, as the
	 * Data.db path check below shows.
	 */
	private static final String OPERATOR = """
			operator: com.melnodor.liveview.engine.modulebuilder.QueryServerModuleBuilder
			properties: {cqsHome: "%s"}
			""";
	/**
	 * A backup request names the table and the data directory whose .db files are backed up.
	 */
	private static final String PORT1 = "(Tablename string, DataDir string)";
	private static final String FIELD = "tuple(Fieldname string, Fieldtype string)";
	private static final String CONN = "list(tuple(Assignee string, Assignor string))";
	private static final String PROPS = "list(tuple(name string, value string, type string))";
	/**
	 * PORT0 is assembled from FIELD, CONN and PROPS; its field names must match the keys used in
	 * the YAML rows, or the rows would not fit the input schema.
	 */
	private static final String PORT0 = "(Tablename string, PublishType string, TableType string, Configuration tuple(DataDir string,"
			+ " PublishInterval int, MinCacheSizeForEval int, MaxCacheSizeForEval int, BuildSbarOnServerStart bool,"
			+ " BuildOnServerStart bool, PersistData bool, NumberOfThreads int, NumberOfConcurrentSnaps int,"
			+ " IncrementalUpdate bool), FilterIndices list(string), DataSchema list(" + FIELD + "),"
			+ " TableSchemas list(tuple(Tablename string, Fieldname string, Fieldtype string)),"
			+ " FieldsInForceList list(list(string)), DataTransformationManager tuple(SourceTable string,"
			+ " RawData bool, Transformers list(tuple(Transformer string, PostIdChaining string, Builder string,"
			+ " Template string, IDGenerator bool, LateBindingConnections " + CONN + ", Properties " + PROPS + "))),"
			+ " DataRedistributeProcessorList list(tuple(Processor string, AllowMultithreading string,"
			+ " TargetTable string, Builder string, Template string, LateBindingConnections " + CONN + ","
			+ " Properties " + PROPS + ")), RecordDeleteRule string, FieldUpdateRules tuple(InsertRules"
			+ " list(tuple(Rules list(tuple(Test string, Assignments list(tuple(Name string, Type string,"
			+ " Action string, Value string))))))), Variables list(tuple(variable string, type string)))";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a built file of a table as UTF-8; a missing file makes the test fail with an
	 * exception.
	 */
	private String read(String table, String file) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "TableInstances/" + table + "/" + file).toPath()), "UTF-8");
	}

	/** Job 2: builds every module of a table; a periodic table; a table not rebuilt. */
	@Test
	public void buildsTableModules() throws Exception {
		// The anchors &conf and &agg, with <<: merge keys, share settings across the rows. T1 uses
		// every feature. T2 is periodic, keeps no data and chains IDs. T3 sets BuildOnServerStart
		// false.
		String yaml = OPERATOR.formatted(tmp.getRoot()) + """
				inputs: ["%s", "%s"]
				conf: &conf {DataDir: "${CQS_HOME}/data", MinCacheSizeForEval: 10, MaxCacheSizeForEval: 100,
				  NumberOfThreads: 2, NumberOfConcurrentSnaps: 4, IncrementalUpdate: true, BuildOnServerStart: true}
				agg: &agg {Builder: com.melnodor.liveview.engine.DataTransformation.AggregateTransformerBuilder,
				  Template: AggregateTransformer.template,
				  Properties: [{name: groupby, value: Symbol}, {name: field.Total, value: Sum(Price)}]}
				tuples:
				  - values:
				      Tablename: T1
				      Configuration: {<<: *conf, BuildSbarOnServerStart: true, PersistData: true}
				      FilterIndices: [Symbol]
				      DataSchema: [{Fieldname: Symbol, Fieldtype: string}, {Fieldname: Price, Fieldtype: double},
				        {Fieldname: Total, Fieldtype: double}]
				      TableSchemas: [{Tablename: T1, Fieldname: Symbol, Fieldtype: string},
				        {Tablename: T1, Fieldname: Price, Fieldtype: double},
				        {Tablename: T1, Fieldname: Total, Fieldtype: double}, {Tablename: Src, Fieldname: Symbol, Fieldtype: string}]
				      FieldsInForceList: [[Symbol], [Symbol, Price]]
				      DataTransformationManager: {SourceTable: Src, RawData: true, Transformers: [{<<: *agg,
				        Transformer: Agg.sbapp, LateBindingConnections: [{Assignee: QueryIn, Assignor: Src.QueryOut}]}]}
				      DataRedistributeProcessorList:
				        - {<<: *agg, Processor: RedistA.ssql, AllowMultithreading: "yes", TargetTable: Src,
				           LateBindingConnections: [{Assignee: FeedIn, Assignor: DataOut}]}
				        - {<<: *agg, Processor: RedistB.ssql, TargetTable: Src}
				      RecordDeleteRule: Price < 0
				      FieldUpdateRules: {InsertRules: [{Rules: [{Test: Price > 0, Assignments: [{Name: Total, Value: Price}]}]}]}
				      Variables: [{variable: counter1, type: int}]
				  - values:
				      Tablename: T2
				      PublishType: Periodic
				      Configuration: {<<: *conf, PublishInterval: 500, PersistData: false}
				      DataSchema: [{Fieldname: OrderID, Fieldtype: string}]
				      TableSchemas: [{Tablename: T2, Fieldname: OrderID, Fieldtype: string}]
				      DataTransformationManager: {Transformers: [{Transformer: FIXIDChaining.sbapp, Template: FIXIDChaining,
				        Builder: com.melnodor.liveview.engine.DataTransformation.FIXIDChainingBuilder, IDGenerator: true,
				        Properties: [{name: key0, value: OrderID, type: string}, {name: Key1, value: Symbol, type: string}]}]}
				  - values:
				      Tablename: T3
				      Configuration: {<<: *conf, BuildOnServerStart: false, PersistData: true}
				      TableSchemas: [{Tablename: T3, Fieldname: Symbol, Fieldtype: string}]
				""".formatted(PORT0, PORT1);
		Runner.Result result = Runner.run(yaml);
		assertEquals("[]", result.errors.toString());

		// Names of the files the builder wrote for T1.
		List<String> files = Arrays.asList(new File(tmp.getRoot(), "TableInstances/T1").list());
		// The modules that must carry T1's DataSchema field list; the others are only checked for
		// unfilled keywords.
		List<String> withFields = Arrays.asList("CQInterfaces.ssql", "CQEngine_write.ssql", "PopulateIndexField.ssql",
				"QueryFilterExtension.ssql", "ContUpdateProcessor.ssql", "SnapCacheContUpdate.ssql", "GenerateID.ssql",
				"MakeDeleteQuery.ssql", "TablePersistenceManager.ssql", "TableStatistics.ssql");
		List<String> others = Arrays.asList("EngineFactory.ssql", "MultithreadedDataRedistributeProcessorManager.ssql",
				"DataRedistributeProcessorManager.ssql", "RedistA.ssql", "RedistB.ssql", "Agg.sbapp",
				"PostIdChainingTransformationManager.ssql", "DataTransformationManager.ssql");
		// The count check together with the membership loop means T1's folder holds exactly these
		// 18 files and no others.
		assertEquals(withFields.size() + others.size(), files.size());
		for (String file : files) {
			assertTrue(file, withFields.contains(file) || others.contains(file));
			assertFalse(file + " keeps a keyword", read("T1", file).contains("%"));
		}
		for (String file : withFields) {
			assertTrue(file, read("T1", file).contains("Symbol string, Price double, Total double"));
		}
		String write = read("T1", "CQEngine_write.ssql");
		// Variables become DECLARE lines, FieldUpdateRules become "ON InsertRules WHEN ... SET
		// ...", and RecordDeleteRule becomes a WHERE clause. T1 sets no PublishType, so no
		// METRONOME appears.
		assertTrue(write, write.contains("DECLARE counter1 int;\n") && write.contains("ON InsertRules WHEN Price > 0 SET Total = Price;\n")
				&& write.contains("WHERE Price < 0;") && !write.contains("METRONOME"));
		// The first transformer in the list is applied as DataTransformer0 under the file name
		// given in Transformer.
		assertTrue(read("T1", "DataTransformationManager.ssql").contains("APPLY MODULE \"Agg.sbapp\" AS DataTransformer0 FROM DataIn = DataIn"));
		// The groupby property Symbol turns into an include field in both the transformer module
		// and the redistribute processor built from the same aggregate template.
		assertTrue(read("T1", "Agg.sbapp").contains("<include field=\"Symbol\"/>"));
		assertTrue(read("T1", "RedistB.ssql").contains("<include field=\"Symbol\"/>"));
		// DataDir "${CQS_HOME}/data" plus the table name yields <root>/data/T1/Data.db, because
		// PersistData is true.
		assertTrue(read("T1", "TablePersistenceManager.ssql").contains(tmp.getRoot() + "/data/T1/Data.db"));

		// out 1: each table's late binding connections; out 0: only T1, which builds its sbar on server start
		List<Tuple> out1 = result.port(1);
		// One output tuple per table, including T3, which wrote no files.
		assertEquals(3, out1.size());
		List<String> mapping = new ArrayList<String>();
		// IOMapping is a list of tuples; each is rendered as "Assignee=Assignor" for comparison.
		for (Object m : out1.get(0).getList("IOMapping")) {
			mapping.add(((Tuple) m).getString("Assignee") + "=" + ((Tuple) m).getString("Assignor"));
		}
		// NumberOfThreads 2 yields engine instances EngineImpl:0 and EngineImpl:1. Each gets the
		// connection of redistribute processor 0 (RedistA), whose DataOut assignor appears as
		// ToRemoteTable_0_0; RedistB has no connections. The transformer's connection is qualified
		// with T1.DataTransformer.DataTransformer0.
		String drp = "T1.EngineFactory.EngineImpl:%d.DataRedistributeProcessorManager.";
		assertEquals(Arrays.asList(
				drp.formatted(0) + "DataRedistributeProcessor0_0.FeedIn=" + drp.formatted(0) + "ToRemoteTable_0_0",
				drp.formatted(1) + "DataRedistributeProcessor0_0.FeedIn=" + drp.formatted(1) + "ToRemoteTable_0_0",
				"T1.DataTransformer.DataTransformer0.QueryIn=Src.QueryOut"), mapping);
		// T2 declares no late binding connections, so its IOMapping is an empty list rather than
		// null.
		assertTrue(out1.get(1).getList("IOMapping").isEmpty());
		// Only T1 sets BuildSbarOnServerStart true, so only T1 is emitted on output 0.
		assertEquals(1, result.port(0).size());
		assertEquals("T1", result.port(0).get(0).getString("Tablename"));

		// T2 is periodic, keeps no data, and chains IDs
		String periodic = read("T2", "CQEngine_write.ssql");
		// PublishInterval 500 and PublishType Periodic become module parameters, and the periodic
		// table's DataSchema still fills the field list.
		assertTrue(periodic, periodic.contains("Interval='500', PublishType='Periodic'") && periodic.contains("OrderID string"));
		// The property key0 becomes the target field, and Key1 is listed under keys.
		assertTrue(read("T2", "FIXIDChaining.sbapp").contains("<target><field name=\"OrderID\" type=\"string\"/></target>\n"
				+ "  <keys>\n    <field name=\"Symbol\" type=\"string\"/>\n  </keys>"));
		// PersistData false means no persistence module is written for T2.
		assertFalse(new File(tmp.getRoot(), "TableInstances/T2/TablePersistenceManager.ssql").exists());
		// T3 is not built on server start: its folder stays empty
		assertEquals(0, new File(tmp.getRoot(), "TableInstances/T3").list().length);
	}

	/** A table without TableSchemas builds; a failed table's connections do not reach the next table. */
	@Test
	public void aTableWithoutTableSchemasBuildsAndGetsNoConnectionsOfAFailedTable() throws Exception {
		// Bad's transformer names Missing.template, so its build fails. NoSchemas has a DataSchema
		// but no TableSchemas.
		String yaml = OPERATOR.formatted(tmp.getRoot()) + """
				inputs: ["%s", "%s"]
				conf: &conf {DataDir: "${CQS_HOME}/data", MinCacheSizeForEval: 10, MaxCacheSizeForEval: 100,
				  NumberOfThreads: 1, NumberOfConcurrentSnaps: 1, IncrementalUpdate: true, BuildOnServerStart: true, PersistData: false}
				agg: &agg {Builder: com.melnodor.liveview.engine.DataTransformation.AggregateTransformerBuilder,
				  Properties: [{name: groupby, value: Symbol}]}
				tuples:
				  - values:
				      Tablename: Bad
				      Configuration: *conf
				      TableSchemas: [{Tablename: Bad, Fieldname: Symbol, Fieldtype: string}]
				      DataRedistributeProcessorList: [{<<: *agg, Processor: Redist.ssql, Template: AggregateTransformer.template,
				        TargetTable: Src, LateBindingConnections: [{Assignee: FeedIn, Assignor: DataOut}]}]
				      DataTransformationManager: {Transformers: [{<<: *agg, Transformer: Agg.sbapp, Template: Missing.template}]}
				  - values:
				      Tablename: NoSchemas
				      Configuration: *conf
				      DataSchema: [{Fieldname: Symbol, Fieldtype: string}]
				""".formatted(PORT0, PORT1);
		Runner.Result result = Runner.run(yaml);
		// Exactly one error, from Bad; NoSchemas is still built.
		assertEquals(1, result.errors.size());
		// The failed table emits nothing on output 1.
		assertEquals(1, result.port(1).size());
		assertEquals("NoSchemas", result.port(1).get(0).getString("Tablename"));
		// Bad's redistribute connection (FeedIn/DataOut) does not appear in the next table's
		// mappings.
		assertTrue(result.port(1).get(0).getList("IOMapping").isEmpty());
		// Without TableSchemas, DataSchema alone supplies the field list.
		assertTrue(read("NoSchemas", "CQEngine_write.ssql").contains("Symbol string"));
	}

	/** Job 3: backs up each *.db file of the table's data folder. */
	@Test
	public void backsUpPersistentData() throws Exception {
		// data/T matches the request's DataDir "${CQS_HOME}/data" joined with Tablename T.
		File folder = tmp.newFolder("data", "T");
		new File(folder, "a.db").createNewFile();
		new File(folder, "keep.txt").createNewFile();
		// The port 0 schema is empty because only port 1 receives a tuple here.
		String yaml = OPERATOR.formatted(tmp.getRoot()) + """
				inputs: ["()", "%s"]
				tuples: [{port: 1, values: {Tablename: T, DataDir: "${CQS_HOME}/data"}}]
				""".formatted(PORT1);
		assertEquals("[]", Runner.run(yaml).errors.toString());
		// Sorting makes the order fixed: "a_…" sorts before "keep.txt".
		String[] files = folder.list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// Only two files remain, so a.db was replaced by a_<digits>.restore, while the non-.db
		// keep.txt is untouched.
		assertTrue(files[0], files[0].matches("a_\\d+\\.restore"));
		assertEquals("keep.txt", files[1]);
	}
}
