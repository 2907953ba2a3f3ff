/*
 * Holds the configuration of one processor module: a caller creates a subclass, sets the resource,
 * name, schemas, connections and properties through the setters, then calls build(), which a
 * subclass fills with its mappings. Each setter stores the given reference as it is. filename()
 * returns the name unchanged, so the module is saved under the processor's name with no extension
 * added.
 */
package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * A processor module of a table, built from its configuration. A builder named in the
 * configuration is created by class name, so each subclass keeps a public no-arg constructor.
 */
public abstract class DataRedistributeProcessor extends BaseModule {
	protected String name = null;
	protected List<Tuple> dataSchemaList = null;
	protected List<Tuple> targetTableDataSchema = null;
	protected List<Tuple> connections = null;
	protected List<Tuple> properties = null;

	/**
	 * A no-arg instance starts with a null resource, so setResource must run before any template
	 * is read.
	 */
	public DataRedistributeProcessor() {
		super(null);
	}

	public DataRedistributeProcessor(Resource resource) {
		super(resource);
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchemaList = dataSchema;
	}

	public void setTargetTableDataSchema(List<Tuple> targetTableDataSchema) {
		this.targetTableDataSchema = targetTableDataSchema;
	}

	public void setConnections(List<Tuple> connections) {
		this.connections = connections;
	}

	public void setProperties(List<Tuple> properties) {
		this.properties = properties;
	}

	public abstract void build() throws ResourceNotFoundException, IOException, StreamBaseException;

	@Override
	public String filename() {
		return name;
	}
}
