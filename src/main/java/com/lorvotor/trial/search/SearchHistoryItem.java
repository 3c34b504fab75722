/*
 * The fields are public and mutable, and nothing here keeps type within the four listed values.
 */
package com.lorvotor.trial.search;

/**
 * One row of the search history list: type 0 empty, 1 history, 2 suggestion, 3 "clear history".
 */
public class SearchHistoryItem {
	public int type;
	public String text;

	public SearchHistoryItem(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
