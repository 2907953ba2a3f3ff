/*
 * Turns the transformer's properties into two mappings. The property named exactly key0 becomes
 * TARGET_FIELD, and every property whose name starts with Key (case-sensitive) adds one indented
 * line to KEY_FIELDS, in list order. Properties with other names are ignored.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.ModuleText;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * Builds the ID-chaining transformer of a FieldChaining configuration: the target field (property
 * "key0") takes the ID of the earlier record with the same key fields (properties Key1, Key2, ...).
 */
public class FIXIDChainingBuilder extends DataTransformer {
	private static final String TARGET_FIELD = "TARGET_FIELD";
	private static final String KEY_FIELDS = "KEY_FIELDS";

	public FIXIDChainingBuilder() {
	}

	@Override
	protected void doBuild() {
		clearMapping();
		StringBuilder keys = new StringBuilder();
		try {
			// With no key0 property TARGET_FIELD is never mapped, so its keyword stays as written.
			// KEY_FIELDS is always mapped and is empty when no key matches.
			if (null != properties) {
				for (Tuple property : properties) {
					String name = property.getString("name");
					if ("key0".equals(name)) {
						addMapping(TARGET_FIELD, getField(property));
					} else if (name.startsWith("Key")) {
						keys.append("    ").append(getField(property)).append("\n");
					}
				}
			}
		} catch (TupleException ex) {
			// doBuild() declares no exception
			throw new RuntimeException(ex);
		}
		addMapping(KEY_FIELDS, keys.toString());
	}

	/**
	 * @return the property's field as an element, such as <field name="Symbol" type="string"/>
	 */
	private String getField(Tuple property) throws TupleException {
		// Only the value is XML-escaped; the type goes in as given, and is empty when null.
		return "<field name=\"" + getNormalizedXMLString(property.getString("value")) + "\" type=\""
				+ ModuleText.text(property.getString("type")) + "\"/>";
	}
}
