/*
 * build() only clears the mappings, so toString() returns the template read by setTemplatename
 * with every keyword left as written.
 */
package com.melnodor.liveview.engine.DataRedistributeProcess;

/**
 * Builds a processor that has no builder of its own: its module is the processor's own module
 * file, passed through the key mapping.
 */
public class DefaultProcessorBuilder extends DataRedistributeProcessor {

	@Override
	public void build() {
		clearMapping();
	}
}
