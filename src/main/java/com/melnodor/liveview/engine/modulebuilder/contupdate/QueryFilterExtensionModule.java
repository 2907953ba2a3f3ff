/*
 * Collects the table name, two cache-size bounds, the data schema, the filter index names and the
 * groups of fields in force, and turns each into a keyed mapping for QueryFilterExtension.ssql.
 * The setters only store values, and build reads all of them when it runs. A value set after build
 * counts only from the next build.
 */
package com.melnodor.liveview.engine.modulebuilder.contupdate;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.ModuleText;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that extends the filter of continuous queries over the table's indices, with
 * the cache sizes it evaluates them with.
 */
public class QueryFilterExtensionModule extends BaseModule {
	/**
	 * Both bounds default to 0 and are emitted as plain decimal text with no range check, so an
	 * unset bound appears as 0 in the module.
	 */
	private int maxCacheSizeForEval = 0;
	private int minCacheSizeForEval = 0;
	private List<Tuple> dataSchema = null;
	private List<String> filterIndices = null;
	/**
	 * Holds one inner list per group of fields, and ModuleText.list receives the whole nested
	 * list, while FILTER_INDICES gets a flat list of names.
	 */
	private List<List<String>> fieldsInForceList = null;

	public QueryFilterExtensionModule(Resource resource) {
		super(resource);
	}

	public void setMaxCacheSizeForEval(int maxCacheSizeForEval) {
		this.maxCacheSizeForEval = maxCacheSizeForEval;
	}

	public void setMinCacheSizeForEval(int minCacheSizeForEval) {
		this.minCacheSizeForEval = minCacheSizeForEval;
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	public void setFieldsInForceList(List<List<String>> fieldsInForceList) {
		this.fieldsInForceList = fieldsInForceList;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		// tablename is inherited from the base class and no setter here assigns it, so it has to
		// be set on the base before build.
		addMapping("TABLENAME", ModuleText.text(tablename));
		addMapping("MAX_CACHE_SIZE_FOR_EVAL", String.valueOf(maxCacheSizeForEval));
		addMapping("MIN_CACHE_SIZE_FOR_EVAL", String.valueOf(minCacheSizeForEval));
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("FILTER_INDICES", ModuleText.list(filterIndices));
		addMapping("FIELDS_IN_FORCE", ModuleText.list(fieldsInForceList));
	}

	@Override
	public String filename() {
		return "QueryFilterExtension.ssql";
	}
}
