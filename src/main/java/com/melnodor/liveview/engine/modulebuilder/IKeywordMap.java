/*
 * KeywordMapper calls this for each keyword it finds between tags.
 */
package com.melnodor.liveview.engine.modulebuilder;

/**
 * Gives the text that stands in place of a keyword; null when the keyword is unknown.
 */
public interface IKeywordMap {
	String mapping(String key);
}
