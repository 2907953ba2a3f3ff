/*
 * Defines the two services a module builder needs from its host: writing a generated file for a
 * named table, and opening a named template as a stream.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The operator that builds modules: it saves each generated file under its table's folder, and
 * finds templates through the engine's resource lookup.
 */
public interface Resource {
	void saveToFile(String tablename, String filename, String filestring) throws IOException;

	InputStream getResourceContents(String resourceName) throws ResourceNotFoundException;
}
