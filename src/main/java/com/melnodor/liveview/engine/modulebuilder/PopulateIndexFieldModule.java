/*
 * Gathers the table's data schema and its filter index names and registers them as the DATA_SCHEMA
 * and FILTER_INDICES mappings of PopulateIndexField.ssql. The setters only store the lists, and
 * build reads them when it runs, so they must be set first. Build loads no template and saves
 * nothing; writing the result is left to the caller.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that adds the table's filter index fields to each query.
 */
public class PopulateIndexFieldModule extends BaseModule {
	private List<Tuple> dataSchema = null;
	private List<String> filterIndices = null;

	public PopulateIndexFieldModule(Resource resource) {
		super(resource);
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("FILTER_INDICES", ModuleText.list(filterIndices));
	}

	@Override
	public String filename() {
		return "PopulateIndexField.ssql";
	}
}
