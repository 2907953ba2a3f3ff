/*
 * Builds a redistribute-processor manager over an Orders schema, with one aggregate processor and
 * one plain module processor. It saves through a real builder operator rooted in a temporary
 * folder and checks the generated files and the late-binding connections. The tuple helper parses
 * a schema and sets each named field, which is how the field and processor descriptions are made.
 */
package com.melnodor.liveview.engine.DataTransformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.liveview.engine.DataRedistributeProcess.DataRedistributeProcessorManager;
import com.melnodor.liveview.engine.modulebuilder.QueryServerGlobalProcessorBuilder;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.Runner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateTransformerBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Tuple tuple(String schema, Map<String, Object> values) throws Exception {
		Tuple t = ExprUtil.parseSchema(schema).createTuple();
		for (Map.Entry<String, Object> v : values.entrySet()) {
			t.setField(v.getKey(), v.getValue());
		}
		return t;
	}

	@Test
	public void theManagerBuildsTheAggregateModuleOfTheProcessorNamingItAsBuilder() throws Exception {
		// the Resource: a hosted builder operator that saves under <CqsHome>/TableInstances
		Runner.Result host = Runner.run("operator: com.melnodor.liveview.engine.modulebuilder.QueryServerGlobalProcessorBuilder\n"
				+ "properties: {cqsHome: '" + tmp.getRoot() + "'}\ninputs: ['()']\n");
		QueryServerGlobalProcessorBuilder resource = (QueryServerGlobalProcessorBuilder) host.operator;
		resource.buildWorkingFolder();
		File folder = tmp.newFolder("TableInstances", "Orders");

		String field = "(Fieldname string, Fieldtype string)";
		List<Tuple> orders = new ArrayList<>();
		// Big is double and the other fields are long, and these types decide the casts in the
		// generated expressions.
		for (String[] f : new String[][] { { "Symbol", "string" }, { "Qty", "long" }, { "Trades", "long" }, { "Big", "double" }, { "Small", "long" } }) {
			orders.add(tuple(field, Map.of("Fieldname", f[0], "Fieldtype", f[1])));
		}
		HashMap<String, List<Tuple>> schemas = new HashMap<>(Map.of("Orders", orders));

		String processor = "(Processor string, AllowMultithreading string, TargetTable string, Builder string, Template string,"
				+ " LateBindingConnections list(tuple(Assignee string, Assignor string)),"
				+ " Properties list(tuple(name string, value string, type string)))";
		Tuple aggregate = tuple(processor, Map.of("Processor", "Agg.OrdersBySymbol", "TargetTable", "OrdersBySymbol",
				"Builder", AggregateTransformerBuilder.class.getName(), "Template", "AggregateTransformer.template",
				"LateBindingConnections", List.of(Map.of("Assignee", "Audit.DataIn", "Assignor", "DataOut")),
				"Properties", List.of(Map.of("name", "groupby", "value", "Symbol"), Map.of("name", "field.Qty", "value", "Sum(Qty)"),
						Map.of("name", "field.Trades", "value", "Count()"),
						Map.of("name", "field.Big", "value", "SumIf(Qty > 100 ? Qty*2; 0)"),
						Map.of("name", "field.Small", "value", "SumIf(if(Qty < 10) then Qty else 0)"))));
		// This processor has no Builder or Template, yet it still gets a module file under its own
		// name.
		Tuple forward = tuple(processor, Map.of("Processor", "Forward.ssql", "TargetTable", "Audit",
				"Properties", List.of(Map.of("name", "Depth", "value", "3"))));

		DataRedistributeProcessorManager manager = new DataRedistributeProcessorManager(resource);
		manager.setName("DataRedistributeProcessorManager.ssql");
		manager.setTablename("Orders");
		manager.setTemplatename("DataRedistributeProcessorManager.template");
		manager.setTableSchemas(schemas);
		manager.setDataRedistributeProcessorList(List.of(aggregate, forward));
		// The test doesn't save the processor files read below; only the manager text is saved, on
		// the next line.
		manager.build();
		resource.saveToFile("Orders", manager.filename(), manager.toString());

		String module = Files.readString(new File(folder, "Agg.OrdersBySymbol").toPath());
		assertFalse(module.contains("%"));
		// Sum(Qty) on a long field becomes long(Qty), with null as 0, and Count() becomes long(1).
		// The three-part SumIf gives double(Qty*2) only when the condition is non-null and true
		// and the value is non-null, and double(0) otherwise. The one-part SumIf wraps its
		// expression in long(), and the operators are XML-escaped.
		assertTrue(module.contains("<include field=\"New\">tuple(PublisherID As PublisherID, PublisherSN As PublisherSN,"
				+ "Symbol As Symbol, long(1) As Count, if(notnull(Qty)) then long(Qty) else long(0) As Qty, long(1) As Trades,"
				+ " if(notnull(Qty &gt; 100)&amp;&amp;(Qty &gt; 100)&amp;&amp;notnull(Qty*2)) then double(Qty*2) else double(0) As Big,"
				+ " long(if(Qty &lt; 10) then Qty else 0) As Small)"));
		// expression.0 joins a nonzero test on Count and on each aggregated field with ||.
		assertTrue(module.contains("<param name=\"expression.0\" value=\"0!=Count||0!=Qty||0!=Trades||0!=Big||0!=Small\"/>"));
		// Parsing throws unless the escaping left a well-formed XML document.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "Agg.OrdersBySymbol"));
		assertEquals("SELECT * FROM DataIn INTO DataOut;\n", Files.readString(new File(folder, "Forward.ssql").toPath()));

		String text = Files.readString(new File(folder, "DataRedistributeProcessorManager.ssql").toPath());
		assertTrue(text.contains("SELECT * FROM DataIn INTO DataOut;\nSELECT * FROM ConflatedDataIn INTO ConflatedDataOut;\n"));
		// The aggregate's stream has no connection parameter; its LateBindingConnections come back
		// through getConnections, checked at the end.
		assertTrue(text.contains("CREATE PUBLIC OUTPUT STREAM ToRemoteTable_0_0;\n"));
		// The forward processor's stream connects to its target table's input, Audit plus .DataIn.
		assertTrue(text.contains("CREATE PUBLIC OUTPUT STREAM ToRemoteTable_0_1  WITH PARAMETERS( connection = \"'Audit.DataIn'\" );\n"));
		// The suffixes _0_0 and _0_1 follow the order of the processor list, and the Depth
		// property becomes the parameter list of the second module.
		assertTrue(text.contains("APPLY MODULE \"Agg.OrdersBySymbol\" AS DataRedistributeProcessor0_0  FROM DataIn = out__Split_0_0"
				+ " INTO DataOut = ToRemoteTable_0_0_Temp;\n"));
		assertTrue(text.contains("APPLY MODULE \"Forward.ssql\" AS DataRedistributeProcessor0_1 ( Depth='3' )  FROM DataIn = out__Split_0_1"
				+ " INTO DataOut = ToRemoteTable_0_1_Temp;\n"));
		assertFalse(text.contains("%"));

		assertEquals(1, manager.getConnections().size());
		assertEquals("Audit.DataIn", manager.getConnections().get(0).getString("Assignee"));
		// The Assignor joins the table, the manager name without .ssql, the processor instance and
		// the output port: Orders, DataRedistributeProcessorManager, DataRedistributeProcessor0_0,
		// DataOut.
		assertEquals("Orders.DataRedistributeProcessorManager.DataRedistributeProcessor0_0.DataOut",
				manager.getConnections().get(0).getString("Assignor"));
	}
}
