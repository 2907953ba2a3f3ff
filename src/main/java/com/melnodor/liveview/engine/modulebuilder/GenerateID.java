/*
 * Maps the table's data schema as name and type pairs, and its indices as parenthesized field
 * lists, into the template. Both are set before build() and become empty text when null.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that gives each record its ID within its shard, keyed by the table's indices.
 */
public class GenerateID extends BaseModule {
	private List<Tuple> dataSchema = null;
	private List<List<String>> tableIndices = null;

	public GenerateID(Resource resource) {
		super(resource);
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setTableIndices(List<List<String>> tableIndices) {
		this.tableIndices = tableIndices;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		// Example: indices [[Symbol, Side]] give "(Symbol, Side)".
		addMapping("TABLE_INDICES", ModuleText.list(tableIndices));
	}

	@Override
	public String filename() {
		return "GenerateID.ssql";
	}
}
