/*
 * Opens a database connection by loading a driver class and calling DriverManager with a URL, user
 * and password. Each of these strings may hold parameters, which are substituted through the push
 * context at connect time. Debug logging of connection metadata is controlled by a flag read once
 * when the class loads, and failures to load or connect are logged with whatever metadata is
 * available. Two instances are equal when their driver and URL strings match; user and password
 * are not compared.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

public class JDBCDataStore extends BaseJDBCDataStore
{
	/**
	 * Returns a reference to the specified interface class
	 * 
	 * @param <T> the interface class type
	 * @param clazz the class reference of the typed interface
	 */
	
	@Override
	public <T> T getAdapter (Class<T> clazz)
	{
		if (clazz == IDataSource.class)
			return (clazz.cast (new DSWrapper (this)));
		else
			return (null);
	}
	
	/**
	 * Collects placeholders from the URL, user and password in that order; the driver string is
	 * not scanned.
	 */
	@Override
	public List<Parameter> getParameters ()
	{
		ArgumentMap pomap = new ArgumentMap ();
		pomap.extractParameters (m_URL);
		pomap.extractParameters (m_User);
		pomap.extractParameters (m_Password);
		return (pomap.getParameters ());
	}

	public String getDriver () {return (m_Driver);}

    public void setDriver (String driver) {m_Driver = driver;}

	public String getPassword () {return (m_Password);}

    public void setPassword (String password) {m_Password = password;}

    public String getURL () {return (m_URL);}

    public void setURL (String url) {m_URL = url;}

    public String getUser () {return (m_User);}

    public void setUser (String user) {m_User = user;}
    
    public boolean equals (Object o)
    {
    	if (!(o instanceof JDBCDataStore))
    		return (false);
    	JDBCDataStore oo = (JDBCDataStore) o;
    	return (equal (m_Driver, oo.m_Driver) &&
    			equal (m_URL, oo.m_URL));
    }
    
    /**
     * Treats two nulls as equal and a null as unequal to any string.
     */
    private static boolean equal (String s1, String s2)
    {
    	if (s1 == null)
    		return (s2 == null);
    	else
    		return (s1.equals (s2));
    }

    @Override
	protected Connection openConnection ()
	  {
		// Look for the driver
		try
		  {
			// The class is loaded through the context class loader with initialization enabled, so
			// its static initializer runs, which is how JDBC drivers commonly register with
			// DriverManager.
			ClassLoader cl = Thread.currentThread().getContextClassLoader ();
			Class.forName (m_Context.substitute (m_Driver), true, cl);
		  }
		catch (Exception e)
		  {
			// The message shows the driver string before substitution.
			throw (new RuntimeException ("Driver not found: " + m_Driver, e));
		  }

		try
		  {
			// The connection is kept in m_Connection before any other step, so the metadata
			// logging below can read it.
			m_Connection = DriverManager.getConnection (m_Context.substitute (m_URL), m_Context.substitute (m_User), m_Context.substitute (m_Password));
			if (m_Debug)
				printConnectionInfo ("Connection information ", false);
			
			// Auto-commit is switched off only when m_AutoCommit is false; otherwise the driver
			// default stays.
			if (!m_AutoCommit)
			{
				m_Connection.setAutoCommit (false);
				if (m_Debug)
					printConnectionInfo ("Set auto commit off ", false);
			}		
		  }
		catch (Exception e)
		  {
			// JDBC error details
			printConnectionInfo ("Open connection Error ", true);
			// When getConnection itself threw, m_Connection may still be null, in which case only
			// the message is logged with no details.
			throw (new RuntimeException ("Open connection error: " + e, e));
		  }
		return (m_Connection);
	  }
    
    /**
     * Builds a single line from the connection metadata and logs it at error or debug level; any
     * SQLException while reading metadata yields a generic error without its message.
     */
    private void printConnectionInfo (String msg, boolean isErrorMessage)
    {
    	try
    	{
    		StringBuilder sbConnInfo = new StringBuilder ();
    		if (m_Connection != null)
    		{
	    		DatabaseMetaData metaData = m_Connection.getMetaData ();
	    		sbConnInfo.append ("Driver name: " + metaData.getDriverName ());
	    		sbConnInfo.append (", Database product name: " + metaData.getDatabaseProductName ());
	    		sbConnInfo.append (", version :" + metaData.getDatabaseProductVersion ());
	    		sbConnInfo.append (", User: " + metaData.getUserName ());
	    		sbConnInfo.append (", URL: " + metaData.getURL ());
	    		sbConnInfo.append (", Auto-commit: " + m_Connection.getAutoCommit ());
    		}
    		
    		if (isErrorMessage)
    			m_Log.error (msg + "; " + sbConnInfo.toString ());
    		else
    			m_Log.debug (msg + "; " + sbConnInfo.toString ());
    	}
    	catch (SQLException sqx)
    	{
    		m_Log.error ("Unable to extract connection information");
    	}
    }
    
	@Override
	public ElxLoggerJ getLog ()
	{
		return m_Log;
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (JDBCDataStore.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not affect it.
	 */
	private static final boolean m_Debug = m_Log.isDebugEnabled ();
	private String m_URL;
	private String m_User;
	private String m_Password;
}
