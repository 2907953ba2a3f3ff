/*
 * Maps the data schema, whether a transformer generates IDs, and the ID field into the delete
 * query template. setCustomIDGenerator sets the flag and the field together, and build() rebuilds
 * all three mappings.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that turns each record to delete into a delete query on the table's ID field.
 */
public class MakeDeleteQueryModule extends BaseModule {
	private List<Tuple> dataSchema = null;
	private boolean hasCustomIDGenerator = false;
	private String targetField = null;

	public MakeDeleteQueryModule(Resource resource) {
		super(resource);
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	/**
	 * @param hasCustomIDGenerator whether a transformer of the table generates the IDs
	 * @param targetField the ID field
	 */
	public void setCustomIDGenerator(boolean hasCustomIDGenerator, String targetField) {
		this.hasCustomIDGenerator = hasCustomIDGenerator;
		this.targetField = targetField;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("CUSTOM_ID_GENERATOR", String.valueOf(hasCustomIDGenerator));
		// ID_FIELD is empty text while no target field is given.
		addMapping("ID_FIELD", ModuleText.text(targetField));
	}

	@Override
	public String filename() {
		return "MakeDeleteQuery.ssql";
	}
}
