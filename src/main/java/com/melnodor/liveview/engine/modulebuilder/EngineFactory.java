/*
 * Maps PARALLEL_MODE and NUMBER_OF_CONCURRENT_SNAPS, both written as decimal text, into the
 * template. build() cannot fail because it only formats two ints.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;

/**
 * Builds the engine factory module of a table, which hosts the table engine.
 */
public class EngineFactory extends BaseModule {
	private int parallelMode = 0;
	private int numberOfConcurrentSnaps = 0;

	public EngineFactory(Resource resource) {
		super(resource);
	}

	/**
	 * Reads the template; a template that cannot be found is an IOException here.
	 */
	@Override
	public void setTemplatename(String templatename) throws IOException {
		try {
			// A StreamBaseException from the base read is wrapped with its cause kept, so callers
			// handle only IOException.
			super.setTemplatename(templatename);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	public void setParallelMode(int parallelMode) {
		this.parallelMode = parallelMode;
	}

	public void setNumberOfConcurrentSnaps(int numberOfConcurrentSnaps) {
		this.numberOfConcurrentSnaps = numberOfConcurrentSnaps;
	}

	public void build() {
		clearMapping();
		addMapping("PARALLEL_MODE", String.valueOf(parallelMode));
		addMapping("NUMBER_OF_CONCURRENT_SNAPS", String.valueOf(numberOfConcurrentSnaps));
	}

	@Override
	public String filename() {
		return "EngineFactory.ssql";
	}
}
