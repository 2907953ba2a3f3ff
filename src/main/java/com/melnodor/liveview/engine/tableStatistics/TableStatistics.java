/*
 * Renders the schema of every known table as a CREATE SCHEMA statement and records the thread
 * count, as the two mappings of TableStatistics.ssql. tableSchemas comes from the base class.
 * numberOfThreads must be set before build, which writes it as decimal text, so an unset count
 * appears as 0.
 */
package com.melnodor.liveview.engine.tableStatistics;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.ModuleText;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.TreeSet;

/**
 * Builds the module that reports statistics of the table and of the tables it uses, over all of
 * its engine threads.
 */
public class TableStatistics extends BaseModule {
	private int numberOfThreads = 0;

	public TableStatistics(Resource resource) {
		super(resource);
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("TABLE_SCHEMAS", getTableSchemas());
		addMapping("NUMBER_OF_THREADS", String.valueOf(numberOfThreads));
	}

	/**
	 * @return one schema per table, in name order, such as "CREATE SCHEMA Orders (Symbol string);"
	 */
	private String getTableSchemas() throws StreamBaseException {
		StringBuilder sb = new StringBuilder();
		// With no schema map the result is an empty string and not an error.
		if (null != tableSchemas) {
			// Copying the keys into a TreeSet sorts them, so the output doesn't depend on the
			// map's order: keys Prices and Orders put the Orders statement first.
			for (String name : new TreeSet<String>(tableSchemas.keySet())) {
				sb.append("CREATE SCHEMA ").append(name).append(" (").append(ModuleText.fields(tableSchemas.get(name))).append(");\n");
			}
		}
		return sb.toString();
	}

	@Override
	public String filename() {
		return "TableStatistics.ssql";
	}
}
