/*
 * Keeps a module's template and its keyword mappings and produces the final text. A subclass reads
 * the template through setTemplatename and adds mappings in its build step, and toString() runs
 * the KeywordMapper over the template. The mapper reads the live mapping map, so only mappings
 * present when toString() runs count. Keywords with no mapping stay as written.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module file built from a template: build() adds keyword mappings, toString() is the template
 * with every keyword between the key tags replaced by its mapping, and filename() names the file
 * that the Resource saves it as.
 */
public abstract class BaseModule {
	protected Resource resource;
	protected HashMap<String, List<Tuple>> tableSchemas;
	protected String tablename;
	protected String template = null;

	private final HashMap<String, String> mapping = new HashMap<String, String>();
	private final KeywordMapper mapper = new KeywordMapper();
	/**
	 * Created with getClass(), so the logger is named after the concrete subclass.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public BaseModule(Resource resource) {
		this.resource = resource;
		mapper.setMap(new IKeywordMap() {
			@Override
			public String mapping(String key) {
				return mapping.get(key);
			}
		});
		setLeftKeyTag("%");
		setRightKeyTag("%");
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLeftKeyTag(String tag) {
		mapper.setLeftTag(tag);
	}

	public void setRightKeyTag(String tag) {
		mapper.setRightTag(tag);
	}

	/**
	 * @return the template text, or null before one is read
	 */
	protected String getTemplate() {
		return template;
	}

	/**
	 * Reads the named template; a null name leaves the module without one.
	 */
	public void setTemplatename(String templatename) throws IOException, StreamBaseException {
		// A null name leaves the template field as it already is.
		if (null != templatename) {
			template = readTemplateAsString(templatename);
		}
	}

	public abstract String filename();

	/**
	 * Reads a template by name through the Resource, from the class path or the working folder.
	 */
	public String readTemplateAsString(String templatename) throws ResourceNotFoundException, IOException {
		// try-with-resources closes the stream, and the whole content is decoded as UTF-8.
		try (InputStream in = resource.getResourceContents(templatename)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public void setTableSchemas(HashMap<String, List<Tuple>> tableSchemas) {
		this.tableSchemas = tableSchemas;
	}

	public void clearMapping() {
		mapping.clear();
	}

	public void addMapping(String key, String value) {
		mapping.put(key, value);
	}

	/**
	 * Escapes the characters that XML gives a meaning, for text placed inside an XML file.
	 */
	public String getNormalizedXMLString(String s) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; for example a<b & "c" gives a&lt;b &amp; &quot;c&quot;. A null s throws
		// NullPointerException.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @return the template with every mapped keyword replaced
	 */
	@Override
	public String toString() {
		String template = getTemplate();
		// A module with no template yields empty text.
		return null == template ? "" : mapper.replace(template);
	}
}
