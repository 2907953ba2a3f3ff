/*
 * Static helpers that render values as template text. Each treats null as empty, so callers may
 * pass unset settings.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.List;

/**
 * Text that several table modules put into their templates.
 */
public final class ModuleText {

	private ModuleText() {
	}

	/**
	 * @return each schema entry's Fieldname and Fieldtype, as in "Symbol string, Price double";
	 * empty for no list
	 */
	public static String fields(List<Tuple> schema) throws TupleException {
		StringBuilder sb = new StringBuilder();
		if (null != schema) {
			for (Tuple field : schema) {
				// The ", " separator goes before every entry once some text has been written.
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(field.getString("Fieldname")).append(" ").append(field.getString("Fieldtype"));
			}
		}
		return sb.toString();
	}

	/**
	 * @return the items joined by ", ", each nested list in parentheses, as in
	 * "(Symbol), (Symbol, Side)"; empty for no list
	 */
	public static String list(List<?> items) {
		StringBuilder sb = new StringBuilder();
		if (null != items) {
			for (Object item : items) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				// Nested lists recurse, so a list inside a nested list gets its own parentheses:
				// [[a, [b, c]]] gives "(a, (b, c))". Other items use their toString().
				sb.append(item instanceof List ? "(" + list((List<?>) item) + ")" : item);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the value as text, empty for null
	 */
	public static String text(Object value) {
		// Uses String.valueOf, so a number such as 3 gives "3".
		return null == value ? "" : String.valueOf(value);
	}
}
