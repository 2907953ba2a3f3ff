/*
 * Scans text from left to right for a left tag and the next right tag after it, and asks the map
 * for the text between them; both tags default to %. The map must be set before replace runs.
 */
package com.melnodor.liveview.engine.modulebuilder;

/**
 * Replaces every keyword written between a left and a right tag, such as ${CQS_HOME}, with the
 * text its map gives. A keyword the map does not know stays as written. Replaced text is not
 * searched again.
 */
public class KeywordMapper {
	private IKeywordMap map;
	private String leftTag = "%";
	private String rightTag = "%";

	public void setMap(IKeywordMap map) {
		this.map = map;
	}

	public void setLeftTag(String tag) {
		this.leftTag = tag;
	}

	public void setRightTag(String tag) {
		this.rightTag = tag;
	}

	public String replace(String text) {
		StringBuilder out = new StringBuilder();
		int from = 0;
		int left;
		while ((left = text.indexOf(leftTag, from)) >= 0) {
			int right = text.indexOf(rightTag, left + leftTag.length());
			// A left tag with no right tag after it ends the scan, and the rest is copied
			// unchanged.
			if (right < 0) {
				break;
			}
			String value = map.mapping(text.substring(left + leftTag.length(), right));
			out.append(text, from, left);
			if (value == null) {
				// unknown keyword: keep its left tag and search again right after it
				out.append(leftTag);
				// The unknown keyword's right tag can then open the next keyword: with % tags and
				// only B mapped, "%A%B%" gives "%A" followed by B's text.
				from = left + leftTag.length();
			} else {
				out.append(value);
				from = right + rightTag.length();
			}
		}
		return out.append(text.substring(from)).toString();
	}
}
