/*
 * Produces the persistence module of one table in a single call. When enabled, build first loads
 * its own template, then maps the table name, the target folder and the data schema, and finally
 * writes toString() through the resource under the table's name and filename(). Callers therefore
 * don't save this module themselves, unlike the builders that only set mappings.
 */
package com.melnodor.liveview.engine.modulebuilder.persistence;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.ModuleText;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that persists the table's records into its data folder. Only an enabled
 * manager builds and saves its module.
 */
public class TablePersistenceManager extends BaseModule {
	/**
	 * Names the template that build reads, which is separate from filename(), the name of the
	 * saved output.
	 */
	private static final String TEMPLATE_NAME = "TablePersistenceManager.template";

	private boolean isEnable = false;
	private String persistentFolder = null;
	private List<Tuple> dataSchema = null;

	public TablePersistenceManager(Resource resource) {
		super(resource);
	}

	public void setIsEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public void setPersistentFolder(String persistentFolder) {
		this.persistentFolder = persistentFolder;
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	/**
	 * Saves the module through the resource when enabled; does nothing otherwise.
	 */
	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		if (!isEnable) {
			return;
		}
		// The template is read before the mappings are set, and the save comes last so the text
		// written already holds all three mappings.
		template = readTemplateAsString(TEMPLATE_NAME);
		clearMapping();
		addMapping("TABLENAME", ModuleText.text(tablename));
		addMapping("PERSISTENT_FOLDER", ModuleText.text(persistentFolder));
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		resource.saveToFile(tablename, filename(), toString());
	}

	@Override
	public String filename() {
		return "TablePersistenceManager.ssql";
	}
}
