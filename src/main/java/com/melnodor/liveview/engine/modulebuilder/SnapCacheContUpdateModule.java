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
	private String template = null;
	private List<Tuple> dataSchema = null;

	public SnapCacheContUpdateModule(Resource resource) {
		super(resource);
	}

	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
		template = readTemplateAsString(templatename);
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
	}

	@Override
	protected String getTemplate() {
		return template;
	}

	@Override
	public String filename() {
		return "SnapCacheContUpdate.ssql";
	}
}
