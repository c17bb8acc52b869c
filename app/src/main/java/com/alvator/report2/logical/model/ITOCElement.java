package com.alvator.report2.logical.model;

/**
 * Items of that category contain information on how they map into
 * a Table of Contents.
 */
public interface ITOCElement {
	/**
	 * Set by group headers and any other element that takes part in the table of contents.
	 */
	public boolean isTableOfContents();
	public void setTableOfContents(boolean flag);
	public String getTOCTitle();
	/**
	 * The level is an int; GroupHeaderSAX turns a "pt" value into 20 times its number.
	 */
	public int getTOCLevel();
	public void setTOCLevel(int n);
	/** Retrieve the id of that object. */
	public String getId();
}
