package com.alvator.data2.datasource.jdbc;

/**
 * Shared by the JDBC data source classes; the names they use are declared in those classes.
 */
public interface JDBCConstants
{
}
