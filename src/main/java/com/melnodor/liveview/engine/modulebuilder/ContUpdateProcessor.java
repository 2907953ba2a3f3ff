/*
 * Maps the data schema, fixed at construction, and the event-driven flag into its template;
 * build() rebuilds both mappings each time it runs.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the module that sends the updates of continuous queries, on each event or periodically.
 */
public class ContUpdateProcessor extends BaseModule {
	private List<Tuple> dataSchema = null;
	/**
	 * Defaults to true, so EVENT_DRIVEN is "true" unless setIsEventDriven(false) runs before
	 * build().
	 */
	private boolean isEventDriven = true;

	public ContUpdateProcessor(Resource resource, List<Tuple> dataSchema) {
		super(resource);
		this.dataSchema = dataSchema;
	}

	public void setIsEventDriven(boolean isEventDriven) {
		this.isEventDriven = isEventDriven;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("EVENT_DRIVEN", String.valueOf(isEventDriven));
	}

	@Override
	public String filename() {
		return "ContUpdateProcessor.ssql";
	}
}
