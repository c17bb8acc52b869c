/*
 * Exposes a JDBC query or stored-procedure call as a data source and streams its rows to a
 * DataListener as typed DataRecords. The settings held here (SQL, connector pool, row limit,
 * timeout, fetch size, callable flag, in and out parameters) feed getParameters, and a
 * JDBCProcessor built from this object runs the statement. pushTo connects, executes, maps each
 * schema column to a result set index and converts each value with getDataFromIndex, using the
 * cached m_ColumnTypes. m_ColumnTypes must be rebuilt whenever m_Schema changes, and m_ArgsChanged
 * decides when the parameter list is rebuilt. inferSchema reads result set metadata through the
 * m_Processor field, which lives only until its finally block closes it.
 */
package com.alvator.data2.datasource.jdbc;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.RemoteMarker;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.attributes.Nullable;
import com.alvator.data2.iterator.IDataRecordIterable;
import com.alvator.data2.iterator.IDataRecordIterator;
import com.alvator.jdom.Element;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import scala.collection.immutable.Map;

public final class JDBCDataSource extends FileBasedDataSource implements JDBCConstants, IDataRecordIterable
{
    public static final int TYPE_POOL = 3;

    public JDBCDataSource()
    {
        // Starts with an empty name and an empty schema, so m_ColumnTypes starts as a zero-length
        // array.
        this("", new DataSchema());
    }

    public JDBCDataSource(final String name, final DataSchema schema)
    {
        // Field initializers run after super() and before the lines below, so m_Connector already
        // holds the default pool here.
        super();
        m_Name = name;
        m_Schema = schema;
        // Forces the first getParameters call to build the parameter list.
        m_ArgsChanged = true;
        // Must follow the m_Schema assignment, because it sizes the type cache from the schema's
        // column count.
        buildColumnTypes();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> clazz)
    {
        // Both the iterable view and the concrete type resolve to this same instance; any other
        // class goes to the superclass.
        if (clazz == IDataRecordIterable.class) return (T) this;
        if (clazz == JDBCDataSource.class) return (T) this;
        return super.getAdapter(clazz);
    }

    public void setNullsToStrings(final boolean nullsToStrings)
    {
        // When true, pushTo replaces a null value in a STRING column with an empty string.
        m_NullsToStrings = nullsToStrings;
    }

    public boolean isNullsToStrings()
    {
        return m_NullsToStrings;
    }

    @Override
    public String getName()
    {
        return m_Name;
    }

    @Override
    public String getType()
    {
        return "JDBC";
    }

    @Override
    public String getDescription()
    {
        return m_Description;
    }

    @Override
    public DataSchema getSchema()
    {
        return m_Schema;
    }

    public String getFetchSize()
    {
        return m_FetchSize;
    }

    public void setFetchSize(final String fetchSize)
    {
        // Both the stored value and m_ArgsChanged change only when changed reports a difference,
        // so setting the same fetch size again triggers no rebuild and no dirty flag.
        if (changed(m_FetchSize, fetchSize)) {
            m_FetchSize = fetchSize;
            m_ArgsChanged = true;
            setDirty(true);
        }
    }

    public String getTimeout()
    {
        return m_Timeout;
    }

    public void setTimeout(final String timeout)
    {
        if (changed(m_Timeout, timeout)) {
            m_Timeout = timeout;
            m_ArgsChanged = true;
            setDirty(true);
        }
    }

    public void setConnector(final JDBCConnector.Pool connector)
    {
        // Sets the flags even when the same pool is passed again, because there is no comparison
        // here.
        m_Connector = connector;
        m_ArgsChanged = true;
        setDirty(true);
    }

    public JDBCConnector.Pool getConnector()
    {
        return m_Connector;
    }

    public Element getQBXML()
    {
        return m_QBXML;
    }

    public void setQBXML(Element qbxml)
    {
        // Unlike the other setters, this one does not mark the source dirty.
        m_QBXML = qbxml;
    }

    // IDataRecordIterable implementation

    @Override
    public IDataRecordIterator iterator(final Map<String, String> params)
    {
        // A new iterator is built on each call, passing this source and the caller's parameter
        // map.
        return new JDBCDataIterator(this, params);
    }

    public DataSchema inferSchema(PushContext context) throws DataException
    {
        try {
            // The builder collects one entry per result column below and is returned even when no
            // result set is produced.
            final SchemaBuilder builder = new SchemaBuilder(true);
            // Opens m_Processor as a side effect; the finally block below closes it.
            final ResultSet result = getResultSet(context);
            // A callable statement whose result is not a ResultSet yields null here, and the
            // schema stays empty.
            if (result != null) {
                ResultSetMetaData rsmd = result.getMetaData();
                int numberOfColumns = rsmd.getColumnCount();
                String name;
                DataType type;
                DataAttributes attrs;
                Nullable nullable;
                for (int j = 1; j <= numberOfColumns; ++j) {
                    // Uses the column label, so a SQL alias such as "SELECT id AS key" names the
                    // column "key".
                    name = rsmd.getColumnLabel(j);
                    type = getDataTypeFromJDBC(rsmd.getColumnType(j));
                    attrs = new DataAttributes();
                    // Only a definite answer from the driver adds a Nullable attribute;
                    // columnNullableUnknown leaves the attributes empty.
                    int nullableCode = rsmd.isNullable(j);
                    if (nullableCode == ResultSetMetaData.columnNoNulls) {
                        nullable = new Nullable(false);
                        attrs.addAttribute(nullable);
                    } else if (nullableCode == ResultSetMetaData.columnNullable) {
                        nullable = new Nullable(true);
                        attrs.addAttribute(nullable);
                    }
                    builder.add(name, type, attrs);
                }
            }
            return builder.getSchema();
        } catch (SQLException ex) {
            throw new DataException("Error extracting metadata: " + ex, ex);
        } finally {
            // Runs on success and on failure alike, and the field is reset so a later call starts
            // from a fresh processor.
            if (m_Processor != null) m_Processor.close();
            m_Processor = null;
        }
    }

    /**
     * Maps java.sql.Types codes onto the source's DataTypes: the integer kinds widen to LONG, and
     * FLOAT, REAL, DOUBLE and NUMERIC become DOUBLE. Any code not listed, such as Types.ARRAY,
     * stays UNKNOWN.
     */
    public static DataType getDataTypeFromJDBC(final int jdbcType)
    {
        DataType dataType = DataType.UNKNOWN;
        switch (jdbcType) {
            case Types.CHAR: 
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR: dataType = DataType.STRING; break;
               
            case Types.BIT:
            case Types.BOOLEAN: dataType = DataType.BOOLEAN; break;

            case Types.TINYINT: dataType = DataType.LONG; break;
            case Types.SMALLINT: dataType = DataType.LONG; break;
            case Types.INTEGER: dataType = DataType.LONG; break;
            case Types.BIGINT: dataType = DataType.LONG; break;
            case Types.FLOAT: dataType = DataType.DOUBLE; break;
            case Types.REAL: dataType = DataType.DOUBLE; break;
            case Types.DOUBLE: dataType = DataType.DOUBLE; break;

            case Types.NUMERIC: dataType = DataType.DOUBLE; break;
            // DECIMAL keeps exact precision, whereas NUMERIC is mapped to DOUBLE above.
            case Types.DECIMAL: dataType = DataType.DECIMAL; break;

            case Types.DATE: dataType = DataType.DATE; break;
            case Types.TIME: dataType = DataType.TIME; break;
            case Types.TIMESTAMP: dataType = DataType.TIMESTAMP; break;
            case Types.BLOB: dataType = DataType.BYTE_ARRAY; break;
            case Types.CLOB: dataType = DataType.STRING; break;
               
            case Types.BINARY: 
            case Types.VARBINARY: 
            case Types.LONGVARBINARY: dataType = DataType.BYTE_ARRAY; break;
        }
        return dataType;
    }

    @Override
    public List<Parameter> getParameters()
    {
        // Parameters are rebuilt only after a setter that changes SQL, connector, timeouts, fetch
        // size, max rows, out type value or in-parameters has set m_ArgsChanged; other setters
        // leave the cached list in use.
        if (m_ArgsChanged) {
            // Clears the old entries first so that parameters removed from the SQL or the settings
            // do not linger.
            m_Arguments.resetParameters();
            // The extraction order sets the order of parameters in the list: connector, SQL, out
            // type, max rows, timeout, fetch size, then each in-parameter value.
            m_Connector.extractParameters(m_Arguments);
            m_Arguments.extractParameters(m_SQL);
            // setOutTypeValue sets m_ArgsChanged, so parameters in the out type value are picked
            // up on the next call.
            m_Arguments.extractParameters(m_OutTypeValue);
            m_Arguments.extractParameters(m_MaxRows);
            m_Arguments.extractParameters(m_Timeout);
            m_Arguments.extractParameters(m_FetchSize);
            addInParameters();
            m_ArgsChanged = false;
        }
        return m_Arguments.getParameters();
    }

    private void addInParameters()
    {
        // A null or empty list adds nothing.
        if (m_InParameters == null || m_InParameters.size() < 1)
            return;
        for (final InParameter param : m_InParameters) {
            m_Arguments.extractParameters(param.value);
        }
    }

    @Override
    public void pushTo(PushContext context, DataListener listener)
    {
        // Checked only when assertions are enabled, and requires that Elixir hold no RemoteMarker.
        assert(Elixir.get(RemoteMarker.class) == null);

        JDBCProcessor processor = null;
        // A single StringCache serves every string read during this push.
        StringCache strings = new StringCache();
        // Counts only the records the listener accepted; it is logged if an Error escapes.
        int recordsProcessed = 0;
        try {
            m_Log.debug("start data request");
            processor = new JDBCProcessor(this);
            processor.connect(context);
            ResultSet results;
            if (isCallableStatement()) {
                // A callable statement may return a scalar instead of a ResultSet, and that case
                // is handled right here.
                Object obj = processor.executeCallableStatement(context);
                if (!(obj instanceof ResultSet)) {
                    m_Log.debug("end data request and start process data, non resultset");
                    listener.startData(this);
                    // A scalar result becomes a one-record stream: its value goes in the first
                    // column after narrowing, and the other columns stay null.
                    Object[] values = new Object[m_Schema.getColumnCount()];
                    // The record wraps the same array, so the assignment on the next line is
                    // visible through the record.
                    DataRecord record = new DataRecord(m_Schema, values);
                    values[0] = narrowDataByIndex(obj, 0);
                    context.throb();
                    listener.processRecord(record);
                    listener.endData(this);
                    m_Log.debug("completed processing data, non resultset");
                    // The finally block still closes the processor on this early return.
                    return;
                } else {
                    results = (ResultSet)obj;
                }
            } else {
                results = processor.executeStatement(context);
            }
            final int ncols = m_Schema.getColumnCount();
            m_Log.debug("end data request and start processing data, resultset:" + results);
            listener.startData(this);
            {
                int idx = 0;
                int[] indices = null;
                // Explicit indices from setResultSetIndices skip the name lookup; their length was
                // checked against the schema when they were set.
                if (m_ResultSetIndices != null) {
                    indices = m_ResultSetIndices;
                } else {
                    indices = new int[ncols];
                    for (idx=0; idx < ncols; ++idx) {
                        try {
                            // findColumn returns the 1-based JDBC position of a column, matching
                            // the index that getDataFromIndex expects.
                            indices[idx] = results.findColumn(m_Schema.getColumnName(idx));
                        } catch (SQLException ex) {
                            m_Log.warn("Can't locate column \"" + m_Schema.getColumnName(idx) + "\"");
                            // A column that cannot be located is marked -1, so each row leaves its
                            // value null instead of failing.
                            indices[idx] = -1;
                        }
                    }
                }
                // context.throb is called once every 500 rows. For example, 1200 rows give two
                // calls, and the last 200 rows give none.
                int throbCount = 0;
                // The two loops differ only in the null-to-empty-string step; choosing the loop
                // once avoids testing the flag on every value.
                if (m_NullsToStrings) {
                    while (results.next()) {
                        Object[] values = new Object[ncols];
                        for (idx = 0; idx < ncols; ++idx) {
                            try {
                                if (indices[idx] >= 0)
                                    values[idx] = getDataFromIndex(results, indices[idx], m_ColumnTypes[idx], strings);
                                // Also covers values left null by a missing column or a read
                                // error. For example, a SQL NULL in a STRING column arrives as "".
                                if (values[idx] == null && m_ColumnTypes[idx] == DataType.STRING_ID)
                                    values[idx] = "";
                            } catch (Exception ex) {
                                // A failed read is logged and the row is still emitted, with that
                                // value null.
                                m_Log.warn("Can't get data from result set index " + indices[idx] + "(" + m_Schema.getColumnName(idx) + ")", ex);
                            }
                        }
                        ++throbCount;
                        if (throbCount == 500)  {
                            context.throb();
                            throbCount = 0;
                        }
                        // A false return from the listener stops reading. If it rejects the third
                        // row, recordsProcessed stays at 2.
                        if (!listener.processRecord(new DataRecord(m_Schema, values)))
                            break;
                        ++recordsProcessed;
                    }
                } else {
                    while (results.next()) {
                        Object[] values = new Object[ncols];
                        for (idx = 0; idx < ncols; ++idx) {
                            try {
                                if (indices[idx] >= 0)
                                    values[idx] = getDataFromIndex(results, indices[idx], m_ColumnTypes[idx], strings);
                            } catch (Exception ex) {
                                m_Log.warn("Can't get data from result set index " + indices[idx] + "(" + m_Schema.getColumnName(idx) + ")", ex);
                            }
                        }
                        ++throbCount;
                        if (throbCount == 500)  {
                            context.throb();
                            throbCount = 0;
                        }
                        if (!listener.processRecord(new DataRecord(m_Schema, values)))
                            break;
                        ++recordsProcessed;
                    }
                }
            }
            listener.endData(this);
            m_Log.debug("completed processing data, resultset:" + results);
        } catch (RuntimeException ex) {
            // Both catch arms wrap the exception in a RuntimeException that names this method and
            // keep the cause. The first uses only the message, so the class name is not repeated.
            throw new RuntimeException("JDBCDataSource.pushTo: " + ex.getMessage(), ex); 
        } catch (Exception ex) {
            throw new RuntimeException("JDBCDataSource.pushTo: " + ex, ex); 
        } catch (Error err) {
            // Errors are rethrown unchanged, after logging how many records got through.
            m_Log.info("recordsProcessed before error: " + recordsProcessed);
            throw err;
        } finally {
            // Closes the processor however the method exits, including after an early return or a
            // thrown exception.
            if (processor != null) processor.close();
        }
    }

    public void setName(String arg)
    {
        if (changed(m_Name, arg)) {
            m_Name = arg;
            setDirty(true);
        }
    }

    public void setSchema(DataSchema arg)
    {
        if (changed(m_Schema, arg)) {
            m_Schema = arg;
            // Keeps m_ColumnTypes parallel to the new schema before any push reads it.
            buildColumnTypes();
            setDirty(true);
        }
    }

    public void setDescription(String arg)
    {
        if (changed(m_Description, arg)) {
            m_Description = arg;
            setDirty(true);
        }
    }

    public void setReuseKeepAlive(long arg)
    {
        // Only stored and flagged dirty here; it does not set m_ArgsChanged.
        if (m_KeepAlive != arg) {
            m_KeepAlive = arg;
            setDirty(true);
        }
    }

    public long getReuseKeepAlive()
    {
        return m_KeepAlive;
    }

    // specific mutators

    public void setSQL(final String sql)
    {
        // The SQL text is one of the sources of parameters, so a change forces getParameters to
        // rebuild.
        if (changed(m_SQL, sql)) {
            m_SQL = sql;
            m_ArgsChanged = true;
            setDirty(true);
        }
    }

    public String getSQL()
    {
        return m_SQL;
    }

    public void setMaxRows(final String maxRows)
    {
        if (changed(m_MaxRows, maxRows)) {
            m_MaxRows = maxRows;
            m_ArgsChanged = true;
            setDirty(true);
        }
    }

    public String getMaxRows()
    {
        return m_MaxRows;
    }

    public void setCallableStatement(final boolean flag)
    {
        // Decides whether pushTo and getResultSet call executeCallableStatement or
        // executeStatement. It does not touch m_ArgsChanged.
        if (m_IsCallableStatement != flag) {
            m_IsCallableStatement = flag;
            setDirty(true);
        }
    }

    public boolean isCallableStatement()
    {
        return m_IsCallableStatement;
    }

    public void setAutoCommit(final boolean flag)
    {
        if (m_IsAutoCommit != flag) {
            m_IsAutoCommit = flag;
            setDirty(true);
        }
    }

    public boolean isAutoCommit()
    {
        return m_IsAutoCommit;
    }

    public void setReadOnly(final boolean flag)
    {
        if (m_IsReadOnly != flag) {
            m_IsReadOnly = flag;
            setDirty(true);
        }
    }

    public boolean isReadOnly()
    {
        return m_IsReadOnly;
    }

    // out parameters

    public void setOutTypeValue(final String value)
    {
        // Always flags a rebuild, even when the value is unchanged.
        m_OutTypeValue = value;
        m_ArgsChanged = true;
        setDirty(true);
    }

    public String getOutTypeValue()
    {
        return m_OutTypeValue;
    }

    public int getOutType()
    {
        // Resolves the stored expression each time it is called, because the m_OutType field is
        // not used by this method.
        return getOutType(m_OutTypeValue);
    }

    public void setOutTypeScale(final int scale)
    {
        if (m_OutTypeScale != scale) {
            m_OutTypeScale = scale;
            setDirty(true);
        }
    }

    public int getOutTypeScale()
    {
        return m_OutTypeScale;
    }

    // in parameters

    public void setInParameters(final List<InParameter> inParams)
    {
        // Replaces the list reference itself.
        m_InParameters = inParams;
        setDirty(true);
        m_ArgsChanged = true;
    }

    public void addInParameter(final InParameter inParam)
    {
        // Appends to the current list, which is the ArrayList from the initializer unless a setter
        // replaced it.
        m_InParameters.add(inParam);
        setDirty(true);
        m_ArgsChanged = true;
    }

    public void setInParameters(final String str)
    {
        // Parsed from a comma-separated string of type and value pairs; see buildParamList.
        m_InParameters = buildParamList(str);
        setDirty(true);
        m_ArgsChanged = true;
    }

    public String getInParametersString()
    {
       // Writes type,value for each parameter, joined by commas, so two parameters give
       // "t1,v1,t2,v2".
       StringBuilder sb = new StringBuilder();
       Iterator<InParameter> iter = getInParameters().iterator();
       InParameter param;
       while (iter.hasNext()) {
           param = iter.next();
           sb.append(param.type);
           sb.append(",");
           sb.append(param.value);
           if (iter.hasNext())
               sb.append(",");
       }
       return sb.toString();
    }

    public List<InParameter> getInParameters()
    {
        return m_InParameters;
    }

    public void setResultSetIndices(final int[] indices)
    {
        // Indices must match the schema one-to-one. Each entry is a 1-based result set column, and
        // a negative entry leaves that column null; for three columns, {2, 1, -1} swaps the first
        // two and skips the third.
        if (indices.length == m_Schema.getColumnCount()) {
            m_ResultSetIndices = indices;
            setDirty(true);
        } else
            throw new IllegalArgumentException("Schema contains " + m_Schema.getColumnCount() + " columns, only " + indices.length + " indices supplied");
    }

    public int[] getResultSetIndices()
    {
        return m_ResultSetIndices;
    }

    protected ResultSet getResultSet(PushContext context)
        throws DataException, SQLException
    {
        // Stored in the field rather than a local so that inferSchema can close it after reading
        // the metadata.
        m_Processor = new JDBCProcessor(this);
        m_Processor.connect(context);
        ResultSet results = null;
        try {
            if (isCallableStatement()) {
                Object obj = m_Processor.executeCallableStatement(context);
                // Any other callable result gives null, which inferSchema treats as having no
                // columns.
                if (obj instanceof ResultSet)
                    results = (ResultSet)obj;
            } else {
                results = m_Processor.executeStatement(context);
            }
        } catch (Exception ex) {
            // Any failure while executing is logged and rethrown as DataException. The processor
            // stays open in m_Processor for the caller to close.
            m_Log.error("ResultSet error: " + ex, ex);
            throw new DataException("ResultSet error: " + ex, ex);
        }
        return results;
    }

    // JDBC to Java data narrowing and widening

    /**
     * Reads the value at the given result set index, typed by the
     * DataType id of the schema column.
     */
    public static Object getDataFromIndex(ResultSet results, int index, int typeId,
        final StringCache strings)
        throws SQLException
    {
        switch (typeId) {
            case DataType.STRING_ID:
                // Strings pass through the shared StringCache; a SQL NULL reaches strings.get as
                // null.
                return strings.get(results.getString(index));
            case DataType.BOOLEAN_ID: {
                boolean bval = results.getBoolean(index);
                // wasNull is consulted only when the primitive getter returns its default. A NULL
                // boolean therefore becomes null, while a real false is kept as Boolean.FALSE.
                if (!bval && results.wasNull())
                    return null;
                return Boolean.valueOf(bval);
            }
            case DataType.DATE_ID: {
                try {
                    java.sql.Date d = results.getDate(index);
                    return d == null ? null : new java.util.Date(d.getTime());
                } catch (SQLException dsqle) {
                    m_Log.warn("Error reading date: " + dsqle);
                    Timestamp ts = results.getTimestamp(index);
                    return ts == null ? null : new java.util.Date(ts.getTime());
                }
            }
            case DataType.DOUBLE_ID: {
                double dval = results.getDouble(index);
                // A NULL column reads as 0.0 with wasNull true and becomes null, while a stored
                // 0.0 stays Double 0.0. The LONG case below follows the same rule.
                if (dval == 0.00d && results.wasNull())
                    return null;
                return Double.valueOf(dval);
            }
            case DataType.LONG_ID: {
                long lval = results.getLong(index);
                if (lval == 0L && results.wasNull())
                    return null;
                return Long.valueOf(lval);
            }
            case DataType.TIME_ID: {
                Time t = results.getTime(index);
                // Time and timestamp values are both converted to java.util.Date from their
                // millisecond value.
                return t == null ? null : new java.util.Date(t.getTime());
            }
            case DataType.TIMESTAMP_ID: {
                Timestamp ts = results.getTimestamp(index);
                return ts == null ? null : new java.util.Date(ts.getTime());
            }
            case DataType.BYTE_ARRAY_ID:
                return results.getBytes(index);
            case DataType.DECIMAL_ID:
                return results.getBigDecimal(index);
            // Types with no reader here, such as UNKNOWN, give null and log a warning on each
            // call.
            default:
                m_Log.warn("getData can't read type " + DataType.getInstance(typeId).getTypeName()
                    + " with id " + typeId);
                return null;
        }
    }

    /**
     * Converts the scalar returned by a callable statement to the column's type. Unlike
     * getDataFromIndex it works on a plain Java object, not a ResultSet.
     */
    private Object narrowDataByIndex(Object osource, int column)
        throws SQLException
    {
        Object target = null;
        if (osource == null)
            return null;
        switch (m_ColumnTypes[column]) {
            case DataType.STRING_ID:
                if (osource instanceof String) {
                    target = osource;
                } else {
                    // A null scalar result is returned as null before the switch, so the
                    // toString conversions here and below see a value.
                    target = osource.toString();
                }
                break;
            case DataType.BOOLEAN_ID:
                if (osource instanceof Boolean) {
                    target = osource;
                } else {
                    target = Boolean.valueOf(osource.toString());
                }
                break;
            case DataType.DATE_ID:
                // Date sources other than java.sql.Date or Timestamp leave the value null. The
                // TIME, TIMESTAMP and BYTE_ARRAY cases below do the same for their own types.
                if (osource instanceof java.sql.Date) {
                    target = new java.util.Date(((Date)osource).getTime());
                } else if (osource instanceof Timestamp) {
                    target = new java.util.Date(((Timestamp)osource).getTime());
                }
                break;
            case DataType.DOUBLE_ID:
                if (osource instanceof Double) {
                    target = osource;
                } else {
                    // Other numeric or textual sources are parsed from toString. An Integer 7
                    // becomes Double 7.0, while text that is not a number throws
                    // NumberFormatException, which pushTo wraps.
                    target = Double.valueOf(osource.toString());
                }
                break;
            case DataType.LONG_ID:
                if (osource instanceof Long) {
                    target = osource;
                } else {
                    // For example, an Integer 42 becomes Long 42, while "4.2" throws, because
                    // Long.valueOf does not accept a fraction.
                    target = Long.valueOf(osource.toString());
                }
                break;
            case DataType.TIME_ID:
                if (osource instanceof Time) {
                    target = new java.util.Date(((Time)osource).getTime());
                }
                break;
            case DataType.TIMESTAMP_ID:
                if (osource instanceof java.sql.Timestamp) {
                    target = new java.util.Date(((Timestamp)osource).getTime());
                }
                break;
            case DataType.BYTE_ARRAY_ID:
                if (osource instanceof byte[]) {
                    target = osource;
                } else {
                    target = null;
                }
                break;
            case DataType.DECIMAL_ID:
                if (osource instanceof BigDecimal) {
                    target = osource;
                } else if (osource instanceof BigInteger) {
                    // BigInteger converts exactly; anything else is parsed from its string form.
                    target = new BigDecimal((BigInteger)osource);
                } else {
                    target = new BigDecimal(osource.toString());
                }
                break;
            default:
                m_Log.warn("getData can't read type " + m_Schema.getColumnType(column).getTypeName());
        }
        return target;
    }

    private static List<InParameter> buildParamList(final String list)
    {
        final List<InParameter> params = new ArrayList<InParameter>();
        // Elements are taken in pairs as type then value. "LONG,5,STRING,x" gives two parameters,
        // and a trailing unpaired element is ignored.
        final String[] elts = list.split(",");
        for (int i = 0; i < elts.length-1; i += 2)
            params.add(new InParameter(elts[i], elts[i+1]));
        return params;
    }

    private int getOutType(final String expression)
    {
        if (expression == null)
            return 0;
        try {
            // A plain integer such as "12" is returned directly.
            return Integer.parseInt(expression);
        } catch (NumberFormatException ex) {
            // assume field value; fall through
        }
        // Otherwise the expression is read as a fully qualified class name and a public field
        // name, split at the last dot. A string without a dot, or with a dot only at the start,
        // returns 0.
        final int idx = expression.lastIndexOf(".");
        if (idx > 0) {
            final String className = expression.substring(0, idx);
            final String fieldName = expression.substring(idx+1);
            try {
                final Class<?> clazz = Class.forName(className);
                final Field field = clazz.getField(fieldName);
                // getInt is passed the Class object as the target, so only a public static int
                // field resolves. Any failure is logged and falls through to 0.
                return field.getInt(clazz);
            } catch (Exception ex) {
                m_Log.error("getOutType(" + expression + ") : " + ex);
            }    
        }
        return 0;
    }

    private void buildColumnTypes()
    {
        // Caches type ids by column position so the per-row reads avoid looking up the schema type
        // for each value.
        m_ColumnTypes = new int[m_Schema.getColumnCount()];
        for (int i = 0; i < m_ColumnTypes.length; ++i) {
            m_ColumnTypes[i] = m_Schema.getColumnType(i).getTypeId();
        }
    }

    public static class InParameter
    {
        public final DataType type;
        public final String value;

        public InParameter(final String type, final String value)
        {
            // The type name is resolved to a DataType when the parameter is built; the value
            // string is kept verbatim.
            this.type = DataType.getInstance(type);
            this.value = value;
        }

    }

    private static JDBCConnector.Pool buildDefaultConnector()
    {
        // The default pool has empty name and pool strings, so getParameters can call
        // extractParameters before any connector is set.
        final JDBCConnector.Pool pool = new JDBCConnector.Pool();
        pool.name = "";
        pool.pool = "";
        return pool;
    }

    
    // simple state variables
    protected String m_Name;
    protected DataSchema m_Schema;
    protected String m_Description;
    protected JDBCConnector.Pool m_Connector = buildDefaultConnector();
    /**
     * Starts empty rather than null, because getParameters extracts from it unconditionally.
     */
    protected String m_SQL = "";
    protected long m_KeepAlive;
    protected String m_MaxRows;
    protected String m_Timeout;
    protected String m_FetchSize;
    protected boolean m_IsCallableStatement;
    /**
     * Auto-commit and read-only both default to true.
     */
    protected boolean m_IsAutoCommit = true;
    protected boolean m_IsReadOnly = true;
    protected String m_OutTypeValue;
    protected int m_OutType;
    protected int m_OutTypeScale;
    /**
     * Starts as an empty mutable list so that addInParameter works before any setter runs.
     */
    protected List<InParameter> m_InParameters = new ArrayList<InParameter>();

    // Arguments related state variables 
    protected ArgumentMap m_Arguments = new ArgumentMap();
    /**
     * Set by the setters whose values feed parameters, and cleared only at the end of a rebuild in
     * getParameters.
     */
    protected boolean m_ArgsChanged;
    /**
     * Holds one DataType id per schema column, in schema order; it is rebuilt by the constructor
     * and by setSchema.
     */
    protected int[] m_ColumnTypes;
    protected boolean m_NullsToStrings;
    protected Element m_QBXML;
    
    // live state
    protected JDBCProcessor m_Processor;
    /**
     * When null, pushTo locates each column by its schema name on every push.
     */
    protected int[] m_ResultSetIndices;
    /**
     * A single static logger serves every instance, including the static getDataFromIndex.
     */
    private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JDBCDataSource.class);
}
