/*
 * Runs one JDBC data source over a single connection. connect() must be called first: it fills
 * m_Connection, checks the driver's JDBC version and applies the source's read-only and
 * auto-commit settings. One of the execute methods then creates a statement in m_Statement,
 * applies fetch size, max rows and timeout through applyOptions, and runs it. close() releases the
 * result set, statement and connection in that order, and leaves every field null.
 */
package com.alvator.data2.datasource.jdbc;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import scala.Option;

/**
 * Processor which executes JDBC datasources. A JDBCProcessor is similar to
 * a JDBC Statement; It represents the currently active JDBC connection and query,
 * if executing.
 */
class JDBCProcessor {
    //===========================================================================
    // Constants
    //===========================================================================
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JDBCProcessor.class);

    //===========================================================================
    // Static members
    //===========================================================================
    private static boolean warnedNoVersion = false;
    /**
     * Like the version flag, these flags are static and so shared by every processor, which means
     * each driver-capability warning is logged once rather than on every connection.
     */
    private static boolean warnedNoReadOnly = false;
    private static boolean warnedAutoCommit = false;

    //===========================================================================
    // Members
    //===========================================================================
    protected final JDBCDataSource m_Source;

    // the connection and statement
    protected Connection m_Connection;
    /**
     * Holds whichever statement the last execute method created; applyOptions and close work on
     * it, so each execute method assigns it before applyOptions runs.
     */
    protected Statement  m_Statement;
    /**
     * Only the simple and prepared paths store their result here; the callable path returns its
     * result without setting this field.
     */
    protected ResultSet  m_ResultSet;

    //===========================================================================
    // Constructors
    //===========================================================================
    /** Creates a new JDBCProcessor to execute the data source */
    public JDBCProcessor(JDBCDataSource ds) {
        m_Source = ds;
    }

    //===========================================================================
    // Public methods
    //===========================================================================
    /**
     * Connects to the database.
     * @throws RuntimeException if no connection could be obtained
     */
    public Connection connect(PushContext context) {
        // grab the connection
        JDBCConnector connector = m_Source.getConnector();

        try {
            // Stored before the checks below, so if they throw, a later close() still closes this
            // connection.
            m_Connection = connector.getConnection(context);

            try {
                DatabaseMetaData dmd = m_Connection.getMetaData();

                int maj = dmd.getJDBCMajorVersion();
                int min = dmd.getJDBCMinorVersion();

                m_Log.debug ("JDBC Connection obtained. JDBC Version: " + maj + "." + min);

                // A driver reporting 1.2 has major version 1 and fails here; one reporting 2.0 or
                // higher passes.
                if (maj < 2) {
                    throw new DataException("JDBC >= 2.0 Required. Got " + maj + "." + min);
                }
            }
            catch (DataException de) {
                // Rethrown so the Throwable catch below does not swallow the version failure; the
                // outer catch then wraps it in a RuntimeException.
                throw de;
            }
            catch (Throwable t) {
                // Any Throwable, errors included, is caught so that a driver without version
                // methods still gets a usable connection.
                if (!warnedNoVersion) {
                    m_Log.warn("Your database driver doesn't provide JDBC version information.");
                    warnedNoVersion = true;
                }
                // allow old drivers to continue
            }

            try {
                // A failure is logged once and then ignored, so the connection keeps whatever
                // read-only state the driver gave it.
                m_Connection.setReadOnly(m_Source.isReadOnly());
            }
            catch (Throwable t) {
                if (!warnedNoReadOnly) {
                    m_Log.warn("Your database driver doesn't support setReadOnly.");
                    warnedNoReadOnly = true;
                }
                // allow old drivers to continue
            }

            try {
                m_Connection.setAutoCommit(m_Source.isAutoCommit());
            }
            catch (Throwable t) {
                if (!warnedAutoCommit) {
                    m_Log.warn("Your database driver doesn't support setAutoCommit.");
                    warnedAutoCommit = true;
                }
                // allow old drivers to continue
            }
        }
        catch (Exception e) {
            // The connector description is substituted against the context, so the message names
            // the actual target; the original exception is kept as the cause.
            String desc = ArgumentMap.substitute (connector.getDescription(), context);
            throw new RuntimeException ("Unable to get JDBC connection to " + desc, e);
        }

        // done
        return m_Connection;
    }

    /** Executes the data source as JDBC CallableStatement */
    public Object executeCallableStatement (PushContext context)
        throws SQLException {

        String dsName = m_Source.getName();
        m_Log.debug ("Execute callable statement start, " + dsName);

        // grab all parameters, these will be registered
        List<JDBCDataSource.InParameter> params = m_Source.getInParameters();

        // grab the callable statement
        m_Statement = m_Connection.prepareCall(
            context.substitute (m_Source.getSQL()));

        // apply fetch size, max rows and query timeout
        applyOptions (context);

        // register no out type, unless explicitly told to do so
        // determine whether the in parameters are in 1, or 2.
        CallableStatement cs = (CallableStatement)m_Statement;
        Object result = null;

        // Out type 0 means no out parameter, and in parameters start at index 1. Any other value
        // is a java.sql.Types code registered at index 1, with in parameters starting at 2. For
        // example, Types.INTEGER takes the default branch and binds the first in parameter at
        // index 2.
        switch (m_Source.getOutType()) {
        case 0:
            // there is no result, retrieve using query calls
            setInParameters (context, cs, params, 1);

            m_Log.debug ("Execute callable statement query, " + dsName);
            // The ResultSet is returned as the Object result.
            result = cs.executeQuery();
            m_Log.debug ("End execute callable statement query, " + dsName);

            break;

        // These types also need the scale; with scale 2 the out value keeps two decimal places.
        case Types.NUMERIC:
        case Types.DECIMAL:
            // out type scale needs set
            cs.registerOutParameter (1, m_Source.getOutType(),
                                     m_Source.getOutTypeScale());
            setInParameters (context, cs, params, 2);

            m_Log.debug ("Execute callable statement, " + dsName);
            cs.execute();
            m_Log.debug ("Execute callable statement end, " + dsName);

            // Reads the out parameter registered at index 1, which is only available after
            // execute().
            result = cs.getObject(1);

            break;

        default:
            // out type set
            cs.registerOutParameter (1, m_Source.getOutType());
            setInParameters (context, cs, params, 2);

            m_Log.debug ("Execute callable statement, " + dsName);
            cs.execute();
            m_Log.debug ("Execute callable statement end, " + dsName);

            result = cs.getObject(1);

            break;
        }

        // return the result or resultset
        return result;
    }

    /**
     * Executes the data source SQL, as a prepared statement when it starts
     * with "{" and can be parsed as one, otherwise as a simple statement.
     */
    public ResultSet executeStatement (PushContext context)
        throws SQLException {

        // Trimmed so that leading whitespace does not hide an opening brace.
        String sql = m_Source.getSQL().trim();

        if (sql.startsWith("{")) {
            Option<PreparedStatementInfo> info = PreparedStatementBuilder.build (sql);

            // When the builder cannot parse the text it returns an empty Option, and the SQL falls
            // through to the simple statement path unchanged.
            if (info.isDefined()) {
                return executePreparedStatement (context, info.get());
            }
        }

        return executeSimpleStatement (context);
    }

    /**
     * Substitution runs on the whole SQL text, so context values end up inside the SQL string
     * itself rather than being bound as parameters.
     */
    public ResultSet executeSimpleStatement (PushContext context)
        throws SQLException {

        String dsName = m_Source.getName();
        m_Log.debug ("Execute statement start, " + dsName);

        // create the statement
        m_Statement = m_Connection.createStatement (
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

        // apply fetch size, max rows and query timeout
        applyOptions (context);

        // execute
        String sql = context.substitute (m_Source.getSQL());
        m_Log.debug ("Execute sql, " + sql);
        // Kept in the field so close() can release it.
        m_ResultSet = m_Statement.executeQuery (sql);

        return m_ResultSet;
    }

    /**
     * Only the combined SQL is substituted here; setArgs then binds the argument values on the
     * prepared statement.
     */
    public ResultSet executePreparedStatement (
        PushContext context,
        PreparedStatementInfo info
        )
        throws SQLException {

        String dsName = m_Source.getName();
        m_Log.debug ("Execute prepared statement start, " + dsName);

        // build the combined sql, substituted
        String sql = context.substitute (info.combinedSql());

        // create the prepared statement
        PreparedStatement pstmt = m_Connection.prepareStatement (sql,
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY
            );

        // Must be assigned before applyOptions, which sets its options through m_Statement.
        m_Statement = pstmt;

        // build the args
        PreparedStatementBuilder.setArgs (pstmt, info, context);

        // apply fetch size, max rows and query timeout
        applyOptions (context);

        // execute
        m_Log.debug ("Execute sql, " + sql);
        m_ResultSet = pstmt.executeQuery();

        return m_ResultSet;
    }

    /** Closes the resultset, statement and connection */
    public void close()
    {
        // close resources
        try {
            // Dependents close before what they depend on. Each close has its own try, so one
            // failure does not skip the rest, and nulling the fields makes a repeated close()
            // harmless.
            if (m_ResultSet != null) m_ResultSet.close();
        }
        catch (SQLException e) {
            // ignore
        }
        m_ResultSet = null;

        // close statement
        try {
            if (m_Statement != null) m_Statement.close();
        }
        catch (SQLException e) {
            // ignore
        }

        m_Statement = null;

        // close connection
        try {
            if (m_Connection != null) m_Connection.close();
        }
        catch (SQLException e) {
            // Only a failure to close the connection is logged; failures closing the result set or
            // statement are dropped.
            m_Log.error ("Unable to close connection, SQLException: " + e.getMessage(), e);
        }
        m_Connection = null;
    }

    //===========================================================================
    // Private methods
    //===========================================================================
    /**
     * Applies the particular statement options, fetchSize, timeout, maxRows, etc.
     */
    private void applyOptions (PushContext context) throws SQLException {
        // apply fetch size
        String fetchSize = context.substitute (m_Source.getFetchSize());

        // An empty value after substitution leaves the driver default. A value such as "500" sets
        // a fetch size of 500, while "abc" is logged and skipped, and the remaining options are
        // still applied.
        if (StringUtil.notEmpty(fetchSize)) {
            try {
                int size = Integer.parseInt(fetchSize);
                m_Statement.setFetchSize (size);
            }
            catch (NumberFormatException e) {
                m_Log.warn ("Can't parse fetch size: " + fetchSize);
            }
        }

        // apply max rows
        String maxRows = context.substitute (m_Source.getMaxRows());

        if (StringUtil.notEmpty(maxRows)) {
            try {
                int numRows = Integer.parseInt(maxRows);
                m_Statement.setMaxRows (numRows);
            }
            catch (NumberFormatException e) {
                m_Log.warn ("Can't parse max rows: " + maxRows);
            }
        }

        // aply timeout
        String timeout = context.substitute (m_Source.getTimeout());

        if (StringUtil.notEmpty(timeout)) {
            try {
                int seconds = Integer.parseInt(timeout);
                // JDBC query timeouts are measured in seconds, so "30" allows thirty seconds.
                m_Statement.setQueryTimeout (seconds);
            }
            catch (NumberFormatException e) {
                m_Log.warn ("Can't parse timeout: " + timeout);
            }
        }
    }

    /**
     * Binds parameters in declaration order starting at startIdx. Date, time and timestamp values
     * must use the java.sql valueOf formats, for example 2020-01-31, 13:45:00 and 2020-01-31
     * 13:45:00. Parse failures are unchecked exceptions, so they are not caught here and propagate
     * out of executeCallableStatement.
     */
    private void setInParameters (
            PushContext context,
            CallableStatement cs,
            List<JDBCDataSource.InParameter> params,
            int startIdx) {

        int idx = startIdx;

        // set the in parameters
        for (JDBCDataSource.InParameter param : params) {
            String value = null;

            try {
                // only the value is substitutable
                value = context.substitute (param.value);

                switch (param.type.getTypeId()) {
                case DataType.STRING_ID:
                    cs.setString (idx, value);
                    break;

                case DataType.DATE_ID:
                    cs.setDate (idx, java.sql.Date.valueOf(value));
                    break;

                case DataType.LONG_ID:
                    cs.setLong (idx, Long.parseLong(value));
                    break;

                case DataType.DOUBLE_ID:
                    cs.setDouble (idx, Double.valueOf(value).doubleValue());
                    break;

                case DataType.TIME_ID:
                    cs.setTime (idx, java.sql.Time.valueOf(value));
                    break;

                case DataType.BOOLEAN_ID:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, or null, gives false.
                    boolean bool = Boolean.valueOf (value).booleanValue();
                    cs.setBoolean (idx, bool);
                    break;

                case DataType.TIMESTAMP_ID:
                    cs.setTimestamp (idx, java.sql.Timestamp.valueOf(value));
                    break;

                default:
                    // An unsupported type leaves its position unbound, but the index still
                    // advances.
                    m_Log.warn ("DataType " + param.type.getTypeName() + " not supported as a JDBC in parameter");
                }
            }
            catch (SQLException se1) {
                // An SQLException is logged and binding continues, so the statement still runs
                // with this position unset.
                m_Log.error ("Error setting JDBC in parameter " + param.type.getTypeName()
                          + " with " + value + " : " + se1);
            }

            // Advanced for every parameter, whatever happened above, so each value stays at the
            // position matching its place in the declaration.
            idx++;
        }
    }

}
