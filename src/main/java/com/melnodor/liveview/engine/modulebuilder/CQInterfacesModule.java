/*
 * Turns a table's schemas, publish type and index lists into template mappings. The setters only
 * store values. build() takes the table's indices as an argument rather than a field and rebuilds
 * every mapping from scratch, so each call reflects the current settings. Null schemas and lists
 * become empty text.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the interfaces module of a table: its data schema, the schema of the data it takes from
 * its source table, and its public streams.
 */
public class CQInterfacesModule extends BaseModule {
	private List<Tuple> dataSchema = null;
	private List<Tuple> foreignDataSchema = null;
	private boolean isForeignDataBeforeFilter = false;
	private String publishType = null;
	private List<String> filterIndices = null;

	public CQInterfacesModule(Resource resource) {
		super(resource);
	}

	public void setForeignDataSchema(List<Tuple> foreignDataSchema) {
		this.foreignDataSchema = foreignDataSchema;
	}

	public void setIsForeignDataBeforeFilter(boolean isForeignDataBeforeFilter) {
		this.isForeignDataBeforeFilter = isForeignDataBeforeFilter;
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setPublishType(String publishType) {
		this.publishType = publishType;
	}

	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	/**
	 * @param fieldsInForceList the indices of the table, each a list of field names
	 */
	public void build(List<List<String>> fieldsInForceList) throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("FOREIGN_DATA_SCHEMA", ModuleText.fields(foreignDataSchema));
		// The flag is written as true or false.
		addMapping("FOREIGN_DATA_BEFORE_FILTER", String.valueOf(isForeignDataBeforeFilter));
		addMapping("PUBLISH_TYPE", ModuleText.text(publishType));
		addMapping("FILTER_INDICES", ModuleText.list(filterIndices));
		// Example: indices [[ID], [Account, Side]] give "(ID), (Account, Side)", while flat filter
		// indices [a, b] give "a, b".
		addMapping("INDICES", ModuleText.list(fieldsInForceList));
	}

	@Override
	public String filename() {
		return "CQInterfaces.ssql";
	}
}
