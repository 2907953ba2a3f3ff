/*
 * Lets a builder put its mappings in doBuild(), which declares no checked exception; build() only
 * delegates to it. The no-arg constructor leaves the resource null until setResource runs.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.DataRedistributeProcess.DataRedistributeProcessor;
import com.melnodor.liveview.engine.modulebuilder.Resource;

/**
 * A transformer module of a table, built from its configuration by the builder that the
 * configuration names. build() runs doBuild(), where a builder adds its mappings.
 */
public abstract class DataTransformer extends DataRedistributeProcessor {

	public DataTransformer() {
	}

	public DataTransformer(Resource resource) {
		super(resource);
	}

	@Override
	public void build() {
		doBuild();
	}

	protected abstract void doBuild();
}
