package com.alvator.data2.output.sql;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BasicSQLBuilder implements ISQLBuilder {

    /**
     * Reads quote string, catalog separator and primary keys once; later SQL builders depend on
     * these fields being set.
     */
    protected BasicSQLBuilder(Connection conn, Dialect dialect, String tableName, DataSchema schema) {
        assert (dialect != null);
        m_Dialect = dialect;
        m_TableName = tableName;
        m_Schema = schema;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            m_IdentifierQuote = meta.getIdentifierQuoteString();
            m_CatalogSeparator = meta.getCatalogSeparator();
            try {
                m_PrimaryKeys = getPrimaryKeys(meta);
            } catch (SQLException e) {
                m_Log.info("unable to read primary keys of table " + m_TableName);
                m_PrimaryKeys = new ArrayList<>();
            }
        } catch (SQLException e) {
            // Metadata failure here is fatal, since no SQL name can be quoted without it.
            throw new RuntimeException("Unable to query metadata", e);
        }
    }

    /**
     * An explicitly named dialect wins; an unknown name falls back to the driver mapping, then the
     * configured default.
     */
    public static ISQLBuilder getBuilder(Connection conn, String driverName, String dialectName, String tableName, DataSchema schema) {
        if (StringUtil.notEmpty(dialectName)) {
            Dialect dialect = Dialect.getInstance(dialectName);
            if (dialect != null) {
                return new BasicSQLBuilder(conn, dialect, tableName, schema);
            }
        }

        String driverDialect = Dialect.getDriverDialect(driverName);
        if (StringUtil.isEmpty(driverDialect)) {
            driverDialect = Dialect.getDefaultDialect();
        }
        Dialect dialect = Dialect.getInstance(driverDialect);
        if (dialect != null) {
            return new BasicSQLBuilder(conn, dialect, tableName, schema);
        }
        throw new RuntimeException("No dialect found for driver=\"" + driverName + "\" and dialect=\"" + dialectName + "\"");
    }

    /**
     * Returns the primary key column names of the table, as read from
     * the database metadata.
     * 
     * @return the primary key column names.
     */
    @Override
	public List<String> getPrimaryKeys() {
        return m_PrimaryKeys;
    }

    private List<String> getPrimaryKeys(DatabaseMetaData meta) throws SQLException {
        List<String> keys = new ArrayList<>();
        try {
        	String[] pair = splitSchemaName(m_TableName);
            // A qualified name like "s.t" queries schema s and table t; an unqualified name passes
            // a null schema.
            ResultSet result = meta.getPrimaryKeys(null, pair[0], pair[1]);
            try {
                if (null == result) {
                    return null;
                }
                while (result.next()) {
                    keys.add(result.getString("COLUMN_NAME"));
                }
            } finally {
                result.close();
            }
            return keys;
        } catch (Throwable e) {
            m_Log.warn("Can't read primary keys for " + m_TableName + " : " + e, e);
        }
        return keys;
    }

    @Override
	public Dialect getDialect() {
    	return m_Dialect;
    }

    /**
     * Zero means no batch size is configured or the value is not an integer.
     */
    @Override
	public int 	getBatchSize() {
    	String value = m_Dialect.getAttribute(Dialect.BATCH_SIZE);
    	if(StringUtil.notEmpty(value)) {
    		try {
    			return Integer.parseInt(value);
    		} catch (NumberFormatException ex) {
    			m_Log.warn("Can't convert batch size to int: \"" + value + "\"");
    		}
    	}
    	return 0;
    }

    /**
     * Creates the SQL "CREATE" statement for the table
     * 
     * @return The completed string.
     */
    @Override
	public String createString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE ");
        // Dialect table options go between CREATE and TABLE, e.g. "CREATE TEMPORARY TABLE".
        String options = m_Dialect.getAttribute(Dialect.TABLE_OPTIONS);
        if (StringUtil.notEmpty(options)) {
	        builder.append(options);
	        builder.append(' ');
        }
        builder.append("TABLE ");
        builder.append(sqlName(m_TableName));
        builder.append("(");
        int columnCount = m_Schema.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
	        builder.append(sqlName(m_Schema.getColumnName(i)));
	        builder.append(" ");
            // Column types come from the dialect mapping and may be null if the dialect has no
            // entry.
            builder.append(m_Dialect.getTypeName(m_Schema.getColumnType(i)));
            if (i < columnCount - 1) {
            	builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }
        
    /**
     * Creates the SQL "INSERT" statement for the table
     * 
     * @return The completed string with indefinite values in the form of (?).
     */
    @Override
	public String insertString() {
        int columnCount = m_Schema.getColumnCount();
        StringBuilder values = new StringBuilder();
        StringBuilder s = new StringBuilder();
        s.append("INSERT INTO ");
        s.append(sqlName(m_TableName));
        s.append(" (");
        for (int i = 0; i < columnCount; i++) {
            s.append(sqlName(m_Schema.getColumnName(i)));
            if (i < columnCount - 1) {
                s.append(", ");
            }
            // One placeholder per schema column, in schema order; parameters must be bound in that
            // order.
            values.append("?");
            if (i < columnCount - 1) {
                values.append(",");
            }
        }
        s.append(") VALUES (").append(values).append(")");
        return s.toString();
    }
        
    /**
     * Creates the SQL for an "exists" query. This returns COUNT(*) from the
     * table for which this builder is configured where the parameter values
     * are for the primary key. If the table has no primary key, this returns
     * null.
     * 
     * @return The completed string in the form 
     * SELECT COUNT(*) FROM table WHERE field=? (AND field=?...)
     */
    @Override
	public String existsString() {
		if(m_PrimaryKeys.isEmpty()) {
			return null;
		}
        StringBuilder s = new StringBuilder();
        s.append("SELECT COUNT(*) FROM ");
        s.append(sqlName(m_TableName));
        s.append(" WHERE ");
        int size = m_PrimaryKeys.size();
        for (int i = 0; i < size; i++) {
            // Key names are quoted like the table name.
            s.append(sqlName(m_PrimaryKeys.get(i))).append("=?");
            if (i < m_PrimaryKeys.size() - 1) {
                s.append(" AND ");
            }
        }
        return s.toString();
    }
    
    /**
     * Creates an SQL "UPDATE" statement for the table.
     * 
     * @return - The completed string in the form of "UPDATE table SET field=?, 
     * ... WHERE pkey=? (AND ...)". This will be null if there are no primary keys.
     */
    @Override
	public String updateString() {
   		if(m_PrimaryKeys.isEmpty()) {
			return null;
		}
        List<String> columns = new ArrayList<>();
        int columnCount = m_Schema.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String name = m_Schema.getColumnName(i);
            // Key columns are excluded from SET; parameters bind the SET columns first, then the
            // keys in m_PrimaryKeys order.
            if(!m_PrimaryKeys.contains(name)) {
            	columns.add(name);
            }
        }
        StringBuilder s = new StringBuilder();
        s.append("UPDATE ");
        s.append(sqlName(m_TableName));
        s.append(" SET ");
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            // SET column names are also quoted.
            s.append(sqlName(columns.get(i))).append("=?");
            if (i < columns.size() - 1) {
                s.append(", ");
            }
        }
        s.append(" WHERE ");
        size = m_PrimaryKeys.size();
        for (int i = 0; i < size; i++) {
            s.append(sqlName(m_PrimaryKeys.get(i))).append("=?");
            if (i < m_PrimaryKeys.size() - 1) {
            	s.append(" AND ");
            }
        }
        return s.toString();
    }
       
    /**
     * Returns the "delete all records" SQL command.
     * 
     * @return The delete command string
     */
    @Override
	public String deleteString() {
        return "DELETE FROM " + sqlName(m_TableName);
    }

    /**
     * Returns a DROP TABLE statement for the table represented by this object
     * 
     * @return The drop table string
     */
    @Override
	public String dropString() {
        return "DROP TABLE " + sqlName(m_TableName);
    }

    /**
     * Quotes the name with the identifier quote, quoting each part of a
     * qualified name separately. Names already starting with the quote are
     * returned unchanged.
     * 
     * @return The quoted name
     */
    public String sqlName(String name) {
        // A name already starting with the quote is assumed fully quoted and left as is.
        if (name.startsWith(m_IdentifierQuote)) {
            return name;
        }
        // The separator must appear after position 0; each part is quoted separately, e.g. s.t
        // becomes "s"."t" with a double quote.
        if (StringUtil.notEmpty(m_CatalogSeparator) && name.indexOf(m_CatalogSeparator) > 0) {
        	String[] parts = StringUtil.arrayOfSubstrings(name, m_CatalogSeparator.charAt(0));
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                	buffer.append(m_CatalogSeparator);
                }
                buffer.append(m_IdentifierQuote);
                buffer.append(parts[i]);
                buffer.append(m_IdentifierQuote);
            }
            return buffer.toString();
        }
        return m_IdentifierQuote + name + m_IdentifierQuote;
    }

    /**
     * Splits the qualified schema name (schema.table) into its
     * component parts, schema and table. If the parameter value has no
     * schema name, the schema value is null.
     * 
     * @param table The table to be parsed
     * @return string array containing the schema and table names
     */
    protected String[] splitSchemaName(String table) {
    	// Only the first two parts are used, so a three-part name drops the third.
    	if (StringUtil.notEmpty(m_CatalogSeparator) && table.indexOf(m_CatalogSeparator) > 0) {
            String [] parts = StringUtil.arrayOfSubstrings(table, m_CatalogSeparator.charAt(0));
            return new String[] {strip(parts[0]), strip(parts[1])};
        }
        return new String[] {null, strip(table)};
    }

    /**
     * removes the quote string (if any) from the beginning and end of a value.
     * 
     * @param name The name to be trimmed and quote-removed.
     * @return The original value with leading and trailing spaces removed and
     *         with the identifier quote removed, if present.
     */
    private String strip(String name) {
        name = name.trim();
        if (name.startsWith(m_IdentifierQuote) && name.endsWith(m_IdentifierQuote)) {
	        int len = m_IdentifierQuote.length();
	        // Length check keeps a lone quote from being stripped into a negative range.
	        if (name.length() >= 2 * len) {
	        	name = name.substring(len, name.length() - len);
	        }
        }
        return name;
    }

    private Dialect m_Dialect;
    /** the full table name (schema.table if applicable) */
    private String m_TableName;
    private DataSchema m_Schema;
    /** identifier quote string - such as double quote or back quote */
    private String m_IdentifierQuote;
    /** the catalog separator character as a String. Empty or null means no support */
    private String m_CatalogSeparator;
    /** the primary key column names */
    private List<String> m_PrimaryKeys;
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BasicSQLBuilder.class);
}
