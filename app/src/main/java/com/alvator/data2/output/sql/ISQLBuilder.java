/*
 * Declares what a table's SQL builder supplies: dialect, batch size, primary keys, and statement
 * text for creating, deleting, inserting, checking, updating and dropping.
 */
package com.alvator.data2.output.sql;

import java.util.List;

public interface ISQLBuilder {
	public Dialect getDialect();
	public int getBatchSize();
	public List<String> getPrimaryKeys();
	public String createString();
	public String deleteString();
	public String insertString();
	public String existsString();
	public String updateString();
	public String dropString();
}
