/*
 * Supplies the table's field list as the single DATA_SCHEMA mapping of SnapCacheContUpdate.ssql.
 * setDataSchema only stores the list, and build reads it when it runs, so the setter must come
 * first. Build neither loads a template nor saves the result.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that caches a continuous query's snapshot and applies its updates.
 */
public class SnapCacheContUpdateModule extends BaseModule {
	private List<Tuple> dataSchema = null;

	public SnapCacheContUpdateModule(Resource resource) {
		super(resource);
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
	}

	@Override
	public String filename() {
		return "SnapCacheContUpdate.ssql";
	}
}
