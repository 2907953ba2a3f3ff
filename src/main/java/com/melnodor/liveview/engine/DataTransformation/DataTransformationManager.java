/*
 * Chains a table's transformers into one module. build() walks the transformation list in order
 * and qualifies each transformer's late binding connections into allConnections. It builds or
 * reads each transformer module, saves it through the Resource, and writes CREATE STREAM and APPLY
 * MODULE statements that feed each transformer's output into the next. The chain text and the
 * scalar settings then become the manager's mappings. tablename, tableSchemas (when a Builder is
 * named), modulenamePrefix and the Resource must be set before build(), and getConnections() has
 * content only after it.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.DataRedistributeProcess.DataRedistributeProcessor;
import com.melnodor.liveview.engine.DataRedistributeProcess.DefaultProcessorBuilder;
import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.ModuleText;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The manager of a table's data transformers. It builds each transformer of its list through the
 * builder the transformer names, or takes the transformer's own module when it names none, saves
 * it under its Transformer name, and applies the transformers one after the other, as
 * DataTransformer0, DataTransformer1, ... It qualifies their late binding connections with the
 * table name and the module name prefix it is given.
 */
public class DataTransformationManager extends BaseModule {
	private static final String MODULE_NAME = "DataTransformer";

	private String name = null;
	private String modulenamePrefix = null;
	private boolean postIDGeneration = false;
	private boolean persistIDLookup = false;
	private boolean hasCustomerIDChaining = false;
	private List<Tuple> transformationList = null;
	private int numberOfThreads = -1;
	private String sourceTable = null;
	private boolean newAggTransform = false;
	private String persistentFolder = null;

	/**
	 * All late binding connections of the transformers, qualified.
	 */
	private List<Tuple> allConnections = new ArrayList<Tuple>();

	public DataTransformationManager(Resource resource) {
		super(resource);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param prefix the path of this manager's module below the table, such as
	 * "EngineFactory.EngineImpl.PostIdChainingDataTransformer"
	 */
	public void setModulenamePrefix(String prefix) {
		this.modulenamePrefix = prefix;
	}

	public void setPostIDGeneration(boolean postIDGeneration) {
		this.postIDGeneration = postIDGeneration;
	}

	public void setPersistIDLookup(boolean persistIDLookup) {
		this.persistIDLookup = persistIDLookup;
	}

	public void setHasCustomerIDChaining(boolean hasCustomerIDChaining) {
		this.hasCustomerIDChaining = hasCustomerIDChaining;
	}

	public void setTransformationList(List<Tuple> transformers) {
		this.transformationList = transformers;
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	public void setNewAggTransform(boolean newAggTransform) {
		this.newAggTransform = newAggTransform;
	}

	public void setPersistentFolder(String persistentFolder) {
		this.persistentFolder = persistentFolder;
	}

	/**
	 * Returns the list itself, not a copy, and build() is what fills it.
	 */
	public List<Tuple> getConnections() {
		return allConnections;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		StringBuilder transformers = new StringBuilder();
		// The first transformer reads the module's DataIn stream; input then follows the last
		// output so each step feeds the next.
		String input = "DataIn";
		// With a null or empty list no stream is created, and the final SELECT passes DataIn
		// straight to DataOut.
		if (null != transformationList) {
			for (int i = 0; i < transformationList.size(); i++) {
				Tuple transformerTuple = transformationList.get(i);
				String transformer = transformerTuple.getString("Transformer");
				List<Tuple> connections = null;
				// Connections are qualified with index i before the module is built, while the
				// module itself receives the unqualified list.
				if (!transformerTuple.isNull("LateBindingConnections")) {
					connections = transformerTuple.getList("LateBindingConnections");
					addConnections(i, connections);
				}

				DataRedistributeProcessor module;
				// A named Builder is a class name created by reflection; it gets
				// tableSchemas.get(tablename), so tableSchemas must be set before build() for this
				// branch.
				if (!transformerTuple.isNull("Builder")) {
					module = newBuilder(transformerTuple.getString("Builder"));
					module.setResource(resource);
					module.setTablename(tablename);
					module.setName(transformer);
					module.setTemplatename(transformerTuple.isNull("Template") ? null : transformerTuple.getString("Template"));
					module.setDataSchema(tableSchemas.get(tablename));
					module.setConnections(connections);
					module.setProperties(transformerTuple.isNull("Properties") ? null : transformerTuple.getList("Properties"));
					module.build();
				} else {
					// the transformer's own module file, read by its name
					module = new DefaultProcessorBuilder();
					module.setResource(resource);
					module.setName(transformer);
					// No build() runs in this branch and no mapping is added, so toString() gives
					// back the file with every keyword left as written.
					module.setTemplatename(transformer);
				}
				// The module is saved under the transformer's name, the same name the APPLY MODULE
				// statement below refers to.
				resource.saveToFile(tablename, transformer, module.toString());

				// For two transformers A and B this produces CREATE STREAM Transformed_0; APPLY
				// MODULE "A" AS DataTransformer0 FROM DataIn = DataIn INTO DataOut =
				// Transformed_0; then the same for B from Transformed_0 into Transformed_1, and
				// finally SELECT * FROM Transformed_1 INTO DataOut.
				String output = "Transformed_" + i;
				transformers.append("CREATE STREAM ").append(output).append(";\n");
				transformers.append("APPLY MODULE \"").append(transformer).append("\" AS ").append(MODULE_NAME).append(i)
						.append(" FROM DataIn = ").append(input).append(" INTO DataOut = ").append(output).append(";\n");
				input = output;
			}
		}
		transformers.append("SELECT * FROM ").append(input).append(" INTO DataOut;\n");

		// Mappings are cleared first so keys from an earlier build() are not kept, and null
		// strings become empty text through ModuleText.text.
		clearMapping();
		addMapping("TABLENAME", ModuleText.text(tablename));
		addMapping("SOURCE_TABLE", ModuleText.text(sourceTable));
		addMapping("NUMBER_OF_THREADS", String.valueOf(numberOfThreads));
		addMapping("PERSISTENT_FOLDER", ModuleText.text(persistentFolder));
		addMapping("PERSIST_ID_LOOKUP", String.valueOf(persistIDLookup));
		addMapping("POST_ID_GENERATION", String.valueOf(postIDGeneration));
		addMapping("HAS_CUSTOMER_ID_CHAINING", String.valueOf(hasCustomerIDChaining));
		addMapping("NEW_AGG_TRANSFORM", String.valueOf(newAggTransform));
		addMapping("DATA_TRANSFORMERS", transformers.toString());
	}

	/**
	 * The class needs an accessible no-arg constructor. A missing class, a failing constructor, or
	 * a class that is not a DataRedistributeProcessor all become a StreamBaseException naming the
	 * class, with the cause kept.
	 */
	private static DataRedistributeProcessor newBuilder(String classname) throws StreamBaseException {
		try {
			return (DataRedistributeProcessor) Class.forName(classname).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new StreamBaseException("no transformer builder " + classname, e);
		}
	}

	/**
	 * Adds the connections of transformer i. A name without a '.' is qualified, as in
	 * "T.DataTransformer.DataTransformer0.QueryIn"; a name with one is kept.
	 */
	private void addConnections(int i, List<Tuple> connections) throws TupleException {
		// Example: table Orders, prefix EngineFactory.EngineImpl and i = 1 give
		// Orders.EngineFactory.EngineImpl.DataTransformer1., and an Assignor Feed.Out keeps its
		// name because it already has a dot.
		String modulePrefix = tablename + "." + modulenamePrefix + "." + MODULE_NAME + i + ".";
		for (Tuple connection : connections) {
			// A new tuple of the same schema gets only the two qualified names, so the
			// configuration's own tuples stay unchanged.
			Tuple clone = connection.getSchema().createTuple();
			clone.setString("Assignee", qualified(modulePrefix, connection.getString("Assignee")));
			clone.setString("Assignor", qualified(modulePrefix, connection.getString("Assignor")));
			allConnections.add(clone);
		}
	}

	private static String qualified(String modulePrefix, String name) {
		return -1 == name.indexOf('.') ? modulePrefix + name : name;
	}

	@Override
	public String filename() {
		return name;
	}
}
