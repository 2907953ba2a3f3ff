/*
 * Turns a global processor's configuration tuple into mappings for its template. setConfiguration
 * must run first: it sets the name, keeps the inner Configuration tuple and reads the template it
 * names, which build() then fills. build() collects import statements, one CREATE PUBLIC stream
 * per configured stream, the FROM and INTO bindings, and the parameter list. list() lets any
 * optional list field be null.
 */
package com.melnodor.liveview.engine.globalProcessor;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * The module of a global processor, built from its configuration tuple: it declares the
 * configuration's imports and public streams, and applies the processor's module
 * (ModuleFolder.ModuleName) with the properties as parameters, its input streams and IO mappings
 * bound in FROM and its output streams in INTO. The file is named after the global processor.
 */
public class GlobalProcessor extends BaseModule {

	private static final String IMPORTS = "IMPORTS";
	private static final String STREAMS = "STREAMS";
	private static final String MODULE = "MODULE";
	private static final String MODULE_NAME = "MODULE_NAME";
	private static final String PROPERTIES = "PROPERTIES";
	private static final String INPUTS = "INPUTS";
	private static final String OUTPUTS = "OUTPUTS";

	private String name = null;
	private Tuple configuration = null;

	public GlobalProcessor(Resource resource) {
		super(resource);
	}

	/**
	 * Takes the global processor tuple and reads the template its configuration names.
	 */
	public void setConfiguration(Tuple configuration) throws ResourceNotFoundException, IOException, StreamBaseException {
		this.name = configuration.getString("GlobalProcessorName");
		this.configuration = configuration.getTuple("Configuration");
		setTemplatename(this.configuration.getString("Template"));
	}

	public String getName() {
		return name;
	}

	@Override
	public String filename() {
		return name + ".ssql";
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		StringBuilder imports = new StringBuilder();
		for (Object i : list("Imports")) {
			imports.append("IMPORT \"").append(i).append("\";\n");
		}

		StringBuilder streams = new StringBuilder();
		StringBuilder inputs = new StringBuilder();
		StringBuilder outputs = new StringBuilder();
		for (Object o : list("Streams")) {
			Tuple stream = (Tuple) o;
			String streamName = stream.getString("StreamName");
			// Only a StreamType of input, in any letter case, makes an input stream; any other
			// value makes an output stream.
			boolean input = "input".equalsIgnoreCase(stream.getString("StreamType"));
			streams.append("CREATE PUBLIC ").append(input ? "INPUT" : "OUTPUT").append(" STREAM ").append(streamName);
			// The column list is written only when a Schema with Fields exists, and an empty
			// Fields list gives " ()". Example: fields Symbol string and Price double give "
			// (Symbol string, Price double)".
			if (!stream.isNull("Schema") && !stream.getTuple("Schema").isNull("Fields")) {
				streams.append(" (");
				List<?> fields = stream.getTuple("Schema").getList("Fields");
				for (int j = 0; j < fields.size(); j++) {
					Tuple field = (Tuple) fields.get(j);
					streams.append(0 == j ? "" : ", ").append(field.getString("Name")).append(" ").append(field.getString("Type"));
				}
				streams.append(")");
			}
			if (!stream.isNull("IOMappings") && !stream.getList("IOMappings").isEmpty()) {
				// the mapped names go in the connection parameter, each quoted
				streams.append(" WITH PARAMETERS( connection = \"");
				List<?> mappings = stream.getList("IOMappings");
				// Example: mappings a and b give connection = "'a','b'".
				for (int j = 0; j < mappings.size(); j++) {
					streams.append(0 == j ? "" : ",").append("'").append(mappings.get(j)).append("'");
				}
				streams.append("\" )");
			}
			streams.append(";\n");
			// Each declared stream is bound to the module's stream of the same name, inputs in
			// FROM and outputs in INTO.
			binding(input ? inputs : outputs, streamName, streamName);
		}

		// an IO mapping Assignee=Assignor binds a stream of the module to a stream outside it
		for (Object o : list("IOMappings")) {
			Tuple mapping = (Tuple) o;
			// These bindings always go to the FROM list, after the stream bindings.
			binding(inputs, mapping.getString("Assignee"), mapping.getString("Assignor"));
		}

		StringBuilder properties = new StringBuilder();
		List<?> props = list("Properties");
		// Example: properties a=1 and b=2 give " ( a='1',b='2' )". Values are placed in single
		// quotes as they are, and an empty list gives empty text.
		for (int j = 0; j < props.size(); j++) {
			Tuple property = (Tuple) props.get(j);
			properties.append(0 == j ? " ( " : ",").append(property.getString("name"))
				.append("='").append(property.getString("value")).append("'");
		}
		if (0 < props.size()) {
			properties.append(" )");
		}

		String moduleName = configuration.getString("ModuleName");
		String folder = configuration.getString("ModuleFolder");

		clearMapping();
		addMapping(IMPORTS, imports.toString());
		addMapping(STREAMS, streams.toString());
		// Without a ModuleFolder the module is named by ModuleName alone.
		addMapping(MODULE, null == folder ? moduleName : folder + "." + moduleName);
		addMapping(MODULE_NAME, moduleName);
		addMapping(PROPERTIES, properties.toString());
		// Each clause is left out when it has no binding; otherwise it reads like " FROM In = In,
		// X = Y".
		addMapping(INPUTS, 0 == inputs.length() ? "" : " FROM " + inputs);
		addMapping(OUTPUTS, 0 == outputs.length() ? "" : " INTO " + outputs);
	}

	private List<?> list(String field) throws StreamBaseException {
		// An absent list reads as an immutable empty list, so the loops in build() just skip it.
		return configuration.isNull(field) ? List.of() : configuration.getList(field);
	}

	private static void binding(StringBuilder sb, String inner, String outer) {
		// The separator depends only on whether the builder already holds text.
		sb.append(0 == sb.length() ? "" : ", ").append(inner).append(" = ").append(outer);
	}
}
