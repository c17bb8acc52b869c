/*
 * Writes each incoming record to a database table over JDBC, as a scanner drives it through
 * startData, processRecord for each record, then endData. startData opens the connection through
 * the subclass, has an SQL builder produce the statements, prepares the table by dropping,
 * creating or emptying it according to the append and exists flags, and prepares the statements.
 * processRecord inserts each record, either alone or in batches, or in update-insert mode first
 * counts matching primary keys and then updates or inserts. Key values can be published as
 * JavaScript scope variables. Failed records are counted and, when an error store URL is set,
 * written to an XML store along with the operation name and the error message. setContext must
 * come before startData, because building the SQL substitutes the table name through the context.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.arch.job.JobLogging;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.composite.CompositeScope;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.output.jdbc.ErrorSource;
import com.alvator.data2.output.jdbc.Exists;
import com.alvator.data2.output.jdbc.PreparedStatementUtil;
import com.alvator.data2.output.sql.BasicSQLBuilder;
import com.alvator.data2.output.sql.ISQLBuilder;
import com.alvator.js.JavaScriptEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/** 	
 *  JDBC data store
 */
public abstract class BaseJDBCDataStore implements IDataStore2 
{
	/**
	 * Substitutes variables in the table name and the error store URL, and is checked for abort
	 * after each record.
	 */
	protected PushContext m_Context;
	 
	/**
	 * Column types captured from the schema in startData and indexed by column position; every
	 * statement binds its parameters with these types.
	 */
	private DataType[] m_Types;
	private String	m_Name;
	private DataStore   m_DataStore;
	/**
	 * When false, the connection is committed after each full batch and again when it is closed.
	 */
	protected boolean	m_AutoCommit;
	/**
	 * Enables the exists check before each write and forces the batch size to 1.
	 */
	protected boolean	m_UpdateInsert;
	protected boolean	m_ReturnKeys;
	/**
	 * Number of rows added to the pending batch and not yet executed; it is reset to 0 after each
	 * executeBatch.
	 */
	protected int		m_RecordCount;
	/**
	 * Comes from the SQL builder; values above 1 turn on batching, and it is forced to 1 in
	 * update-insert mode or when an error store is active.
	 */
	protected int		m_BatchSize;
	protected String	m_TableName;
	/**
	 * When true, the table is taken as already present, so it is neither dropped nor created.
	 */
	protected boolean   m_Exists;
	protected boolean	m_Append;
	
	protected Connection m_Connection;
	
	/**
	 * Prepared in startData; the exists and update statements are prepared only in update-insert
	 * mode.
	 */
	protected PreparedStatement m_ExistsStatement;
	protected PreparedStatement m_InsertStatement;
	protected PreparedStatement m_UpdateStatement;
	
	protected String	m_ErrorStoreURL;
	/**
	 * Incremented once per statement executed on its own; rows written through executeBatch are
	 * not counted.
	 */
	protected int	m_SuccessCount;
	protected int	m_FailCount;
	/**
	 * Non-null only from initErrors, when an error store URL is set, until endData closes it.
	 */
	protected XMLDataStore	m_Errors;
	/**
	 * Its schema is the input schema plus two string columns holding the operation and the error
	 * message.
	 */
	protected ErrorSource	m_ErrorSource;

	/**
	 * Passed to the SQL builder along with the dialect.
	 */
	protected String    m_Driver;
	
	protected String	m_Dialect;

	private String	m_DropSQL;
	private String  m_CreateSQL;
	private String	m_DeleteSQL;
	private String	m_InsertSQL;
	private String	m_ExistsSQL;
	private String	m_UpdateSQL;

	/**
	 * Schema column indexes of the builder's primary keys, in the builder's order.
	 */
	private int[]	m_PrimaryKeys;
	/**
	 * Ascending indexes of the non-key columns; for 4 columns with a key at index 1, the keys are
	 * [1] and this is [0,2,3].
	 */
	private int[]	m_OtherValues;
	
	
	public static int getSQLType(DataType type)
	{
		return PreparedStatementUtil.getSQLType(type);
		
	}
	
	
	public String getName()
	{
		return m_Name;
		
	}
	
	
	public void setName(String Name)
	{
		m_Name = Name;
		
	}	
	
	public DataStore getDataStore()
	{
		return m_DataStore;
		
	}
	
	
	public void setDataStore(DataStore datastore)
	{
		m_DataStore = datastore;
		
	}	
	
	
	public boolean isAppend()
	{
		return m_Append;
		
	}
	
	
	public void setAppend(boolean append)
	{
		m_Append = append;
		
	}	
	
	
	public boolean isAutoCommit()
	{
		return m_AutoCommit;
		
	}
	
	
	public void setAutoCommit(boolean autocommit)
	{
		m_AutoCommit = autocommit;
		
	}	
	
	
	public boolean isUpdateInsert()
	{
		return m_UpdateInsert;
		
	}
	
	
	public void setUpdateInsert(boolean updateinsert)
	{
		m_UpdateInsert = updateinsert;
		
	}

	public boolean isReturnKeys()
	{
		return m_ReturnKeys;
	}

	public void setReturnKeys(boolean returnKeys)
	{
		m_ReturnKeys = returnKeys;
	}


	public boolean isExists()
	{
		return m_Exists;
		
	}
	
	
	public void setExists(boolean exists)
	{
		m_Exists = exists;
		
	}	
	
	
	public String getDialect()
	{
		return m_Dialect;
		
	}
	
	
	public void setDialect(String Dialect)
	{
		m_Dialect = Dialect;
		
	}	
	
	
	public String getTableName()
	{
		return m_TableName;
		
	}
	
	
	public void setTableName(String str)
	{
		m_TableName = str;
		
	}	
	
	
	public String getErrorStoreURL()
	{
		return m_ErrorStoreURL;
		
	}
	
	
	public void setErrorStoreURL(String Url)
	{
		m_ErrorStoreURL = Url;
		
	}	
	
	
	/**
	 * Runs one statement and logs it at debug level; the finally block closes the statement even
	 * when execute fails, and the SQLException still reaches the caller.
	 */
	private void	exec(String sql) throws SQLException
	{
		getLog().debug(sql);
		
		Statement stmt = null;
		
		try
		{
			stmt = m_Connection.createStatement();
			stmt.execute(sql);
			
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
				
			}
			
		}
		
	}	
	
	
	/**
	 * Closes the prepared statements and commits unless auto-commit is on; the finally block still
	 * closes the connection if a close or the commit throws, and nulling the field makes a second
	 * call do nothing.
	 */
	protected void closeConnection() throws SQLException
	{
		if (m_Connection != null)
		{
			try
			{
				if (m_InsertStatement != null)
				{
					m_InsertStatement.close();
					
				}
				
				if (m_UpdateStatement != null)
				{
					m_UpdateStatement.close();
					
				}
				
				if (m_ExistsStatement != null)
				{
					m_ExistsStatement.close();
					
				}
				
				if (!m_AutoCommit)
				{
					m_Connection.commit();
					
				}
				
			}
			finally
			{
				m_Connection.close();
				m_Connection = null;
				
			}
			
		}
		
	}	
	
	
	/**
	 * Logs the exception text in 200-character pieces, each prefixed with "--", so a 450-character
	 * text gives pieces of 200, 200 and 50, then recurses into the chained next exception.
	 */
	private void	logException(String msg, SQLException ex)
	{
		getLog().info(msg);
		
		String s = ex.toString();
		
		int l = 200;
		
		while (s.length() > l)
		{
			String s2 = s.substring(0, l);
			getLog().info("--" + s2);
			s = s.substring(l);
		}
		
		getLog().info("--" +s);
		
		SQLException next = ex.getNextException();
		
		// The identity check stops the recursion when an exception chains to itself.
		if (next != null && next != ex)
		{
			logException("Next error follows:", next);
			
		}
		
	}
	
	

	
	/**
	 * Supplies the connection that startData stores and the SQL builder receives.
	 */
	protected abstract Connection openConnection();
	
	public abstract ElxLoggerJ getLog();


	
	public abstract java.util.List<Parameter> getParameters();
	
	
	
	public void setContext(PushContext context)
	{
		m_Context = context;
		
		
	}
	
	
	/**
	* startGroup - called when the scanner encounters a group
	* @param Group DataGroup
	*/
	public void startGroup(DataGroup Group)
	{
	}
	
	
	/**
	* endGroup - called when the scanner leaves a group
	* @param Group DataGroup
	*/
	public void endGroup(DataGroup Group)
	{
	}
	

	/**
	* startData - called when the scanner encounters a dataset
	* @param source the data source being written
	*/
	public void startData(IDataSource source)
	{
		getLog().debug("startData");
		
		// The connection is opened first because the builder is handed the connection.
		m_Connection = openConnection();
		
		DataSchema schema = source.getSchema();
		
		try
		{
			// A failing builder still releases the connection before the exception propagates.
			initBuilder(schema);
		}
		catch (RuntimeException ex)
		{
			try
			{
				closeConnection();
			}
			catch (Throwable ex2)
			{
			}
			
			throw ex;
		}
		
		
		int n = schema.getColumnCount();
		m_Types = new DataType[n];
		
		for (int i = 0; i < n; i++)
		{
			m_Types[i] = schema.getColumnType(i);
			
		}

		//**
		//** drop table (if not appending and table not exists)
        try
        {
            // Drop errors are only logged, since the table may not exist yet; with append and
            // exists both false, the table is dropped and then recreated.
            if(!m_Append && !m_Exists)
            {
                exec(m_DropSQL);
            }
        }
        catch (SQLException ex)
        {
            getLog().debug("Error dropping table: " + ex);
        }
        
        
		//** create table (if not exists)
		
        try
        {
            // Unlike a drop error, a create error closes the connection and aborts the dataset.
            if(!m_Exists)
            {
                exec(m_CreateSQL);
            }
        }
        catch (SQLException ex)
        {
            try
            {
                closeConnection();
            }
            catch (Throwable ex2)
            {
            }
            
            throw new RuntimeException("Can't create table: " + m_CreateSQL, ex);
        }

        //** delete from table (if not appending && table exists)
        try
        {
            // An existing table that is not being appended to is emptied instead of dropped; with
            // append and exists both true, the table is left as it is.
            if(!m_Append && m_Exists)
            {
                exec(m_DeleteSQL);
            }
        }
        catch (SQLException ex)
        {
            try
            {
                closeConnection();
            }
            catch (Throwable ex2)
            {
            }
            
            throw new RuntimeException("Can't delete existing contents: " + m_DeleteSQL, ex);
        }
        
        //** prepare insert statement
        
		try
		{
			// Generated keys must be requested here, or getGeneratedKeys in insertAndReturnKeys
			// has no rows to return.
			if (m_ReturnKeys)
				m_InsertStatement = m_Connection.prepareStatement(m_InsertSQL, Statement.RETURN_GENERATED_KEYS);
			else
				m_InsertStatement = m_Connection.prepareStatement(m_InsertSQL);

			if (m_UpdateInsert)
			{
				m_ExistsStatement = m_Connection.prepareStatement(m_ExistsSQL);
				
				m_UpdateStatement = m_Connection.prepareStatement(m_UpdateSQL);
				
			}
			
		}
		catch (SQLException ex)
		{
			try
			{
				closeConnection();
				
			}
			catch (Throwable ex2)
			{
				
			}
			
			throw new RuntimeException("Can't prepare statement " + m_InsertSQL, ex);
			
		}

		
		// Runs after initBuilder so its reset of the batch size to 1 is not overwritten by the
		// builder's value.
		initErrors(source);
		

	}
	
	/**
	* endData - called when the scanner finishes a dataset
	* @param source the data source being written
	*/
	public void	endData(IDataSource source)
	{
		getLog().debug("endData");
		
		try
		{
			// Rows left in a partly filled batch are executed here; closeConnection then commits
			// them unless auto-commit is on.
			try
			{
				//** write any remaining updates 
				
				if (m_RecordCount > 0 && m_BatchSize > 1)
				{
					m_InsertStatement.executeBatch();
					m_RecordCount = 0;
				}
	
			}
			
			finally
			{
				closeConnection();
			}

		}
		catch (Exception ex)
		{
			// Any failure while flushing or closing is rethrown as a RuntimeException, but the
			// error summary below still runs.
			throw new RuntimeException("Error closing connection: " + ex);

		}
		finally
		{
			// The success and failure summary is logged only when an error store is active, and
			// that store is then finished and released.
			if (m_Errors != null)
			{
				
				if (m_FailCount == 0)
				{
					m_Log.info("JDBC DataStore successfully wrote " + m_SuccessCount + " records");
					
				}
				else
				{
					m_Log.warn("JDBC DataStore successfully wrote " + m_SuccessCount + " records, but " + m_FailCount + " records failed");
					
				}
				
				m_Errors.endData(source);

				m_Errors = null;

			}
			
		}

	}
	
	
	private void	initBuilder(DataSchema schema)
	{
		// m_Context must be set by now, or this call fails on a null context.
		String tableName = m_Context.substitute(m_TableName);
		
		ISQLBuilder builder = BasicSQLBuilder.getBuilder(m_Connection,
			m_Driver,
			m_Dialect,
			tableName,
			schema);

		m_RecordCount = 0;
		m_BatchSize = builder.getBatchSize();
		
		m_DropSQL = builder.dropString();
		m_CreateSQL = builder.createString();
		m_DeleteSQL = builder.deleteString();
		m_InsertSQL = builder.insertString();
		
		if (m_UpdateInsert)
		{
			// Update-insert mode needs at least one primary key to build the exists and update
			// statements, so an empty key list is fatal.
			List primaryKeys = builder.getPrimaryKeys();
			
			if (primaryKeys.isEmpty())
			{
				throw new RuntimeException("Can't test exists: no primary key available");
				
			}
			
			m_ExistsSQL = builder.existsString();
			m_UpdateSQL = builder.updateString();

			
			m_PrimaryKeys = new int[primaryKeys.size()];
			
			BitSet keySet = new BitSet();
			
			for (int i = 0; i < primaryKeys.size(); i++)
			{
				// Every key the builder reports must be a column of the incoming schema, or
				// startData fails.
				if (schema.getColumnIndex((String)primaryKeys.get(i)) < 0)
				{
					throw new RuntimeException("Primary key " + '"' + (String)primaryKeys.get(i) + '"' + " not found.");
				}
				
				m_PrimaryKeys[i] = schema.getColumnIndex((String)primaryKeys.get(i));
				keySet.set(m_PrimaryKeys[i]);
				
			}
			
			int numColumns = schema.getColumnCount();
						
			m_OtherValues = new int[schema.getColumnCount() - m_PrimaryKeys.length];
			
			// Collects the columns not marked in keySet, keeping their ascending order, which is
			// the order updateRecord binds them in.
			for (int i = 0, j = 0; i < numColumns; i++)
			{
				if (keySet.get(i) == false)
				{
					m_OtherValues[j++] = i;
					
				}
				
			}
			
			//** disable batch when in update insert mode
			
			m_BatchSize = 1;
			
		}
		
		ElxLoggerJ log = getLog();
		
		// The SQL is logged only at debug level; the exists and update SQL remain null outside
		// update-insert mode.
		if (log.isDebugEnabled())
		{
			log.debug("using Dialect: " + builder.getDialect().getName());
			
			log.debug("drop SQL = " + m_DropSQL);
			log.debug("create SQL = " + m_CreateSQL);
			log.debug("delete SQL = " + m_DeleteSQL);
			log.debug("insert SQL = " + m_InsertSQL);
			log.debug("exists SQL = " + m_ExistsSQL);
			log.debug("update SQL = " + m_UpdateSQL);
			
			log.debug("batch size = " + m_BatchSize);
			
		}

		
	}


	public void	initErrors(IDataSource source)
	{
		// No error store is created for a null or empty URL, and failures are then only logged.
		if (StringUtil.notEmpty(m_ErrorStoreURL))
		{
			m_Errors = new XMLDataStore();
			m_Errors.setContext(m_Context);
			m_Errors.setName("Error Records");
			m_Errors.setURL(m_Context.substitute(m_ErrorStoreURL));
	
			// The error schema appends the operation and the message as its last two columns,
			// which processFail depends on.
			SchemaBuilder outSchema = new SchemaBuilder(source.getSchema());
			outSchema.add("jdbc_operation", DataType.STRING, new DataAttributes());
			outSchema.add("jdbc_error", DataType.STRING, new DataAttributes());
			
			m_ErrorSource = new ErrorSource(outSchema.getSchema());
			m_Errors.startData(m_ErrorSource);

			// Each insert then runs on its own, so a failure can be tied to its record.
			m_BatchSize = 1;

		}
		
	}

	
	/**
	* processRecord - called when the scanner encounters a record
	* @param record DataRecord
	*/
	public boolean	processRecord(DataRecord record)
	{
		if (m_UpdateInsert)
		{
			Exists exists = exists(record);
			
			// A failed exists query sends the record to processFail under the operation "exists",
			// and nothing is written for it.
			switch (exists.code)
			{
		    case Exists.EXISTS_TRUE: // record already present
	    		if(m_ReturnKeys)
	    			updateAndReturnKeys(record);
	    		else
	    			updateRecord(record);
		    	break;
		    case Exists.EXISTS_FALSE: // record not present
	    		if(m_ReturnKeys)
	    			insertAndReturnKeys(record);
	    		else
		    		insertRecord(record);
		    	break;
	        default:
		    	processFail(record, "exists", exists.ex);
			    break;
			}
			
		}
		else
		{
    		if (m_ReturnKeys)
    			insertAndReturnKeys(record);
    		else
    		    insertRecord(record);
			
		}

		// Returning false tells the scanner to stop once the context is aborted; with no context,
		// scanning always continues.
		return (m_Context != null)? !m_Context.isAborted() : true;
		
	}
	
	
	/**
	 * Binds the key values in m_PrimaryKeys order and reads the first column of the first row as a
	 * count, where a count above 0 means TRUE and a count of 0 or no row means FALSE. An
	 * SQLException is logged and returned inside an Exists instead of being thrown.
	 */
	protected Exists	exists(DataRecord record)
	{
		assert m_UpdateInsert;
		
		DataSchema schema = record.getSchema();
		Object[] values = record.getData();
		
		try
		{
			m_ExistsStatement.clearParameters();
			
			for (int i = 0; i < m_PrimaryKeys.length; i++)
			{
				PreparedStatementUtil.update(m_ExistsStatement, i, schema.getColumnType(m_PrimaryKeys[i]), values[m_PrimaryKeys[i]]);
				
			}
			
			ResultSet rs = m_ExistsStatement.executeQuery();
			
			try
			{
				if (rs.next() == true)
				{
					if (rs.getInt(1) > 0)
					{
						return Exists.TRUE;
						
					}
					else
					{
						return Exists.FALSE;
						
					}
					
				}
				else
				{
					return Exists.FALSE;
					
				}
				
			}
			finally
			{
				rs.close();
			}
			
		}
		catch (SQLException ex)
		{
			JobLogging.logError("JDBCDataStore", "Error processing record", ex);
			
			getLog().error("Error processing record: " + ex);
			
			return new Exists(ex);
			
		}
		
		
	}
	
	
	/** Insert a new record. Return generated keys as job context variables.
	 *   
	 * @param record
	 */
	protected void insertAndReturnKeys(DataRecord record)
	{
		// Binds every value by position against m_Types, so the record must have the same column
		// order as the schema seen in startData.
		Object[] values = record.getData();
		
		try
		{
			m_InsertStatement.clearParameters();
			
			for (int i = 0; i < values.length; i++)
			{
				PreparedStatementUtil.update(m_InsertStatement, i, m_Types[i], values[i]);
				
			}
			
			try
			{
				// This path never batches, because the keys of each row are read right after that
				// row is inserted.
				m_InsertStatement.executeUpdate();

				m_SuccessCount++;
				
				ResultSet rs = m_InsertStatement.getGeneratedKeys();
				
				// Only the first row of generated keys is read; with two key columns,
				// JDBC_GENERATED_KEY_1 and JDBC_GENERATED_KEY_2 are set.
				if(rs.next()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int rcount=rsmd.getColumnCount();
					
					Scriptable scope = JavaScriptEngine.getInstance().getScope();
					
					//initialize Insert/update variable to INSERT
					if (scope instanceof CompositeScope)
					{
						((CompositeScope)scope).addProperty("JDBC_INSERT_UPDATE_MODE", "INSERT");
					}
					
					//Create variables for each of the keys
					for(int couter = 1; couter <= rcount; couter++ ) {
						String keyname = "JDBC_GENERATED_KEY_"+couter;
						
						Object val = rs.getObject(couter);
						
						if (scope instanceof CompositeScope)
						{
							((CompositeScope)scope).addProperty(keyname, val);
						}
						else
						{
							scope.put(keyname, scope, val);							
						}
						
					}
				}
				
				
			}
			catch (SQLException ex)
			{
				// An execution failure is recorded through processFail, while a binding failure
				// reaches the outer catch and is only logged, not counted.
				processFail(record, "insert", ex);
				
			}
			
		}
		catch (SQLException ex)
		{
			JobLogging.logError("JDBCDataStore", "Error inserting record", ex);
			
			getLog().error("Error inserting record: " + ex);
						
		}

	}
	/** Insert a record, adding it to the current batch when batching is enabled. 
	 * 
	 * @param record data being written to the store 
	 */
	protected void	insertRecord(DataRecord record)
	{
		Object[] values = record.getData();
		
		try
		{
			m_InsertStatement.clearParameters();
			
			for (int i = 0; i < values.length; i++)
			{
				PreparedStatementUtil.update(m_InsertStatement, i, m_Types[i], values[i]);
				
			}
			
			// With a batch size of 100, the 100th added row executes the batch, commits when
			// auto-commit is off, and resets the count.
			if (m_BatchSize > 1)
			{
				m_InsertStatement.addBatch();
				m_RecordCount++;
				
				if (m_RecordCount == m_BatchSize)
				{
					//** commit the batch to the database
					try
					{
						m_InsertStatement.executeBatch();
						
						if (!m_AutoCommit)
						{
							m_Connection.commit();
							
						}
						
						m_RecordCount = 0;
						
					}
					catch (SQLException ex)
					{
						// A failed batch is discarded whole; its rows are neither counted as
						// failures nor sent to the error store.
						JobLogging.logError("JDBCDataStore", "Error processing insert batch", ex);
						
						getLog().error("Error processing batch: " + ex);
						
						m_RecordCount = 0;
						m_InsertStatement.clearBatch();
						
						if (getLog().isInfoEnabled())
						{
							logException("Error details follow:", ex);
							
						}
						
					}
					
				}
				
			}
			else
			{
				// Executing one row at a time lets a failure be tied to its own record.
				try
				{
					m_InsertStatement.executeUpdate();
			
					m_SuccessCount++;
					
				}
				catch (SQLException ex)
				{
					processFail(record, "insert", ex);
					
				}

			}
			
		}
		catch (SQLException ex)
		{
			JobLogging.logError("JDBCDataStore", "Error inserting record", ex);
			
			getLog().error("Error inserting record: " + ex);
			
		}
		
	}
	
	
	/** Run update for a single statement. 
	 * 
	 * @param record data being written to the store 
	 */
	protected void	updateRecord(DataRecord record)
	{
		assert m_UpdateInsert;
		
		Object[] values = record.getData();
		
		try
		{
			m_UpdateStatement.clearParameters();
			
			// Non-key values fill the first parameters and key values the last ones; with others
			// [0,2,3] and key [1], column 1 binds parameter 3, which must match the order in the
			// builder's update SQL.
			for (int i = 0; i < m_OtherValues.length; i++)
			{
				PreparedStatementUtil.update(m_UpdateStatement, i, m_Types[m_OtherValues[i]], values[m_OtherValues[i]]);
				
			}
			
			for (int i = 0; i < m_PrimaryKeys.length; i++)
			{
				PreparedStatementUtil.update(m_UpdateStatement, m_OtherValues.length + i, m_Types[m_PrimaryKeys[i]], values[m_PrimaryKeys[i]]);
				
			}
			
			try
			{
				m_UpdateStatement.executeUpdate();

				m_SuccessCount++;
				
			}
			catch (SQLException ex)
			{
				// An update failure is recorded under the operation "update".
				processFail(record, "update", ex);
				
			}
			
		}
		catch (SQLException ex)
		{
			JobLogging.logError("JDBCDataStore", "Error updating record", ex);
			
			getLog().error("Error updating record: " + ex);
					
		}
		
	}


		/**
		 * Run update for a single statement. Return primary key values as job context variables.
		 *
		 * @param record data being written to the store
		 */
		protected void updateAndReturnKeys(DataRecord record)
		{
			assert m_UpdateInsert;

			Object[] values = record.getData();

			try
			{
				m_UpdateStatement.clearParameters();

				for(int i = 0; i < m_OtherValues.length; i++)
				{
					PreparedStatementUtil.update(m_UpdateStatement, i, m_Types[m_OtherValues[i]], values[m_OtherValues[i]]);

				}

				for(int i = 0; i < m_PrimaryKeys.length; i++)
				{
					PreparedStatementUtil.update(m_UpdateStatement, m_OtherValues.length + i, m_Types[m_PrimaryKeys[i]], values[m_PrimaryKeys[i]]);

				}

				try
				{
					m_UpdateStatement.executeUpdate();

					m_SuccessCount++;

					// The mode variable is set only when the scope is a CompositeScope.
					Scriptable scope = JavaScriptEngine.getInstance().getScope();

					//initialize Insert/update variable to UPDATE
					if (scope instanceof CompositeScope)
					{
						((CompositeScope)scope).addProperty("JDBC_INSERT_UPDATE_MODE", "UPDATE");
					}

					//Create variables for each of the keys
					for(int couter = 0; couter < m_PrimaryKeys.length; couter++ ) {
						// Key variables are numbered from 1, as in insertAndReturnKeys.
						String keyname = "JDBC_GENERATED_KEY_"+(couter + 1);

						// The published key values come from the record itself, not from the
						// database.
						Object val = values[m_PrimaryKeys[couter]];


						if (scope instanceof CompositeScope)
							((CompositeScope)scope).addProperty(keyname, val);
						else
						{
							scope.put(keyname, scope, val);
						}
					}
				}
				catch (SQLException ex)
				{
					processFail(record, "update", ex);

				}

			}
			catch (SQLException ex)
			{
				JobLogging.logError("JDBCDataStore", "Error updating record", ex);

				getLog().error("Error updating record: " + ex);

			}

		}
	
	
	protected void	processFail(DataRecord record, String operation, SQLException ex)
	{
		// Every failure is counted, whether or not an error store is active.
		m_FailCount++;

		if (m_Errors != null)
		{
			
			DataSchema schema = m_ErrorSource.getSchema();
			
			Object[] values = new Object[schema.getColumnCount()];
			
			// Copies the input values into all but the last two slots, which assumes the record
			// has exactly the input schema's column count.
			System.arraycopy(record.getData(), 0, values, 0, values.length - 2);

			values[values.length - 2] = operation;			
			// A null exception stores an empty message.
			values[values.length - 1] = (ex != null)? ex.getMessage() : "";
			
			DataRecord record2 = new DataRecord(schema, values);
			
			m_Errors.processRecord(record2);
			
		}
		else
		{
			// Without an error store, the failure is only written to the job and class logs.
			JobLogging.logError("JDBCDataStore", "Error processing record", ex);
			
			getLog().error("Error processing record: " + ex);
						
		}
		
	}
	
	
	/**
	 * Static logger used for the endData summaries, separate from the subclass logger returned by
	 * getLog.
	 */
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BaseJDBCDataStore.class);

}
