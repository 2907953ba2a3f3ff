/*
 * Runs ConfigurationProcessor on a YAML global processor definition and takes the tuple it emits
 * on port 2. That tuple is fed to a QueryServerGlobalProcessorBuilder whose cqsHome is a temporary
 * folder, and the .ssql file written under TableInstances/<GlobalProcessorName> is checked.
 * configured() inserts the template name, and build() turns tuples into flow-style YAML rows,
 * because Runner scenarios are text. One test shows that a successful build removes earlier files
 * of the folder and writes the module text. The other shows that an unknown template reports no
 * error and leaves the earlier file as it was.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class QueryServerGlobalProcessorBuilderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The global processor tuple ConfigurationProcessor emits (out 2) for a definition. */
	private static Tuple configured(String template) throws Exception {
		// The %s after Template: is filled by formatted(template); the definition's
		// GlobalProcessorName ACME decides the output folder the tests inspect.
		Runner.Result cp = Runner.run("""
			operator: com.melnodor.liveview.engine.ConfigurationProcessor
			inputs: ["(FileType string, FileContent string, Filename string)", "()", "()"]
			tuples:
			  - port: 0
			    values:
			      FileType: ymal
			      Filename: acme.yaml
			      FileContent: |
			        GlobalProcessorName: ACME
			        Configuration:
			          ModuleName: GlobalProcessor000
			          ModuleFolder: DataRedistributeProcessor
			          Template: %s
			          Imports:
			            - Import: com.melnodor.liveview.client.WrappedTuple
			          PublicStreams:
			            - Stream: ACMEStatusStream
			              Type: input
			              Schema:
			                Name: ACMEStatusSchema
			                Fields:
			                  - field: Symbol string
			                  - field: Bid double
			              IOMappings:
			                - Mapping: ACMEStatusMapping
			            - Stream: ACMEAlerts
			              Type: output
			              Schema:
			                Fields:
			                  - field: Alert string
			          IOMappings:
			            - Mapping: DataRedistributeProcessor.DBAbstract=query.redistribute
			          Properties:
			            - KeepDays: 28
			  - port: 2
			""".formatted(template));
		// Only the first tuple on port 2 is used; the tests rely on the definition producing
		// exactly one there.
		return cp.port(2).get(0);
	}

	/** Hosts the builder with CqsHome set to the temporary folder and feeds it the tuples. */
	private Runner.Result build(Tuple... tuples) throws Exception {
		// Flow style with unbounded width keeps each dumped tuple on one line, so it fits inside
		// the single-line "values:" item of the list.
		DumperOptions flow = new DumperOptions();
		flow.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
		flow.setWidth(Integer.MAX_VALUE);
		StringBuilder fed = new StringBuilder();
		for (Tuple t : tuples) {
			// trim() drops the trailing newline that Yaml.dump appends, which would otherwise
			// split the row.
			fed.append("  - {port: 0, values: ").append(new Yaml(flow).dump(values(t)).trim()).append("}\n");
		}
		// The first tuple's schema becomes the only input schema, so every fed tuple must share
		// it; with no tuples, tuples[0] throws ArrayIndexOutOfBoundsException.
		return Runner.run("operator: com.melnodor.liveview.engine.modulebuilder.QueryServerGlobalProcessorBuilder\n"
				+ "properties: {cqsHome: '" + tmp.getRoot() + "'}\n"
				+ "inputs: ['" + tuples[0].getSchema().toHumanString() + "']\n"
				+ "tuples:\n" + fed);
	}

	/**
	 * Converts values recursively so SnakeYAML can dump them. A Tuple becomes a LinkedHashMap in
	 * schema field order, a List is converted element by element, and anything else is returned as
	 * is. For example, a list of Schema tuples becomes a sequence of maps.
	 */
	private static Object values(Object value) throws Exception {
		if (value instanceof Tuple) {
			Tuple t = (Tuple) value;
			Map<String, Object> map = new LinkedHashMap<>();
			for (String name : t.getSchema().getFieldNames()) {
				map.put(name, values(t.getField(name)));
			}
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(values(element));
			}
			return list;
		}
		return value;
	}

	@Test
	public void buildsTheModuleFileOfTheConfigurationInItsFolder() throws Exception {
		// The folder name ACME matches GlobalProcessorName in the definition.
		File folder = tmp.newFolder("TableInstances", "ACME");
		File earlier = new File(folder, "Earlier.ssql");
		Files.writeString(earlier.toPath(), "earlier build");

		Runner.Result result = build(configured("GlobalProcessor"));

		assertTrue(result.errors.isEmpty());
		// Earlier.ssql differs from the name the builder writes, so its removal shows that the
		// folder is cleared before the build.
		assertFalse(earlier.exists());
		// Expected text traced from the definition: Imports become IMPORT lines, and the input
		// stream's IOMappings become its connection parameter. The output stream is declared
		// without parameters. APPLY MODULE names ModuleFolder.ModuleName with KeepDays='28'. FROM
		// pairs the input stream with itself and adds the configuration-level mapping split at
		// '='. INTO pairs the output stream.
		assertEquals("-- GlobalProcessor: declares the public streams and applies the processor module with its properties\n"
				+ "IMPORT \"com.melnodor.liveview.client.WrappedTuple\";\n"
				+ "CREATE PUBLIC INPUT STREAM ACMEStatusStream (Symbol string, Bid double)"
				+ " WITH PARAMETERS( connection = \"'ACMEStatusMapping'\" );\n"
				+ "CREATE PUBLIC OUTPUT STREAM ACMEAlerts (Alert string);\n"
				+ "APPLY MODULE \"DataRedistributeProcessor.GlobalProcessor000\" AS GlobalProcessor000 ( KeepDays='28' )"
				+ " FROM ACMEStatusStream = ACMEStatusStream, DataRedistributeProcessor.DBAbstract = query.redistribute"
				+ " INTO ACMEAlerts = ACMEAlerts;\n",
				Files.readString(new File(folder, "ACME.ssql").toPath()));
	}

	@Test
	public void aTemplateNotFoundLeavesTheEarlierBuild() throws Exception {
		File folder = tmp.newFolder("TableInstances", "ACME");
		File earlier = new File(folder, "ACME.ssql");
		Files.writeString(earlier.toPath(), "earlier build");

		// A missing template is not reported as an operator error.
		Runner.Result result = build(configured("NoSuchTemplate"));
		assertTrue(result.errors.isEmpty());
		// The earlier ACME.ssql keeps its exact content, so nothing was cleared or written.
		assertEquals("earlier build", Files.readString(earlier.toPath()));
	}
}
