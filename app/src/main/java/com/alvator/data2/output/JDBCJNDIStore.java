/*
 * Opens JDBC connections by looking up a DataSource through JNDI, configured by five strings that
 * may hold parameters. getParameters collects the parameters named in those strings.
 * openConnection substitutes them through the inherited m_Context, builds the JNDI environment
 * from the non-empty results, looks up the resource and asks the DataSource it finds for a
 * connection. Two stores count as equal when their context factory, URL and resource strings
 * match; user and password are not compared. getAdapter exposes the store as an IDataSource by
 * wrapping it in a DSWrapper.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JDBCJNDIStore extends BaseJDBCDataStore
{
    public ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JDBCJNDIStore.class);

    @Override
    public ElxLoggerJ getLog()
    {
        return m_Log;
    }
    
    
    @Override
    public List<Parameter> getParameters() 
    {
        // Each of the five settings is scanned into the same ArgumentMap, so the list covers every
        // name that any part of the connection configuration references.
        ArgumentMap map = new ArgumentMap();
        map.extractParameters(m_URL);
        map.extractParameters(m_User);
        map.extractParameters(m_Password);
        
        map.extractParameters(m_ContextFactory);
        map.extractParameters(m_Resource);
        
        return map.getParameters();
    }

    private String m_URL;
    private String m_User;
    private String m_Password;
    private String m_ContextFactory;
    private String m_Resource;
    
    public String getPassword() {
        return m_Password;
    }
    public void setPassword(String m_Password) {
        this.m_Password = m_Password;
    }
    public String getURL() {
        return m_URL;
    }
    public void setURL(String m_URL) {
        this.m_URL = m_URL;
    }
    public String getUser() {
        return m_User;
    }
    public void setUser(String m_User) {
        this.m_User = m_User;
    }
    public String getContextFactory() {
        return m_ContextFactory;
    }
    public void setContextFactory(String m_ContextFactory) {
        this.m_ContextFactory = m_ContextFactory;
    }
    public String getResource() {
        return m_Resource;
    }
    public void setResource(String m_Resource) {
        this.m_Resource = m_Resource;
    }
    
    @Override
    public boolean equals(Object object) 
    {
        if (!(object instanceof JDBCJNDIStore)) {
            return false;
        }
        JDBCJNDIStore store = (JDBCJNDIStore)object;
        
        return 
            equal(m_ContextFactory, store.m_ContextFactory)
            &&
            equal(m_URL, store.m_URL)
            && 
            equal(m_Resource, store.m_Resource)
            ;
    }
    
    /**
     * String comparison that allows null: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equal(String s1,String s2) 
    {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Adds the entry only when StringUtil.notEmpty accepts the value, so an unset setting leaves
     * its JNDI property out of the environment rather than putting in an empty value.
     */
    private static void put(Hashtable<Object,Object> h, String key,String value) 
    {
        if (StringUtil.notEmpty(value)) {
            h.put(key, value);
        }
    }
    
    @Override
    protected Connection openConnection()
    {
        Context context = null;

        String contextFactory = m_Context.substitute(m_ContextFactory);
        String url            = m_Context.substitute(m_URL);
        String user           = m_Context.substitute(m_User);
        String password       = m_Context.substitute(m_Password);

        // The keys are the standard JNDI environment property names for the initial context
        // factory, provider URL, security principal and security credentials, written here as
        // literals.
        Hashtable hashtable = new Hashtable();
        put(hashtable, "java.naming.factory.initial",m_Context.substitute(contextFactory));
        put(hashtable, "java.naming.provider.url"   ,m_Context.substitute(url));
        put(hashtable, "java.naming.security.principal",m_Context.substitute(user));
        put(hashtable, "java.naming.security.credentials",m_Context.substitute(password));
        
        String resource = m_Context.substitute(m_Resource);
        
        try {
            context = (new InitialContext(hashtable));
            Object object = context.lookup(resource);
            
            DataSource dataSource;
            
            // A lookup that finds anything other than a DataSource is reported as an SQLException,
            // which the catch below then wraps like any other failure.
            if (object instanceof DataSource) {
                dataSource = (DataSource)object;
            } else {
                throw new SQLException("Resource " + resource + " does not identify a DataSource");
            }

            return dataSource.getConnection();
            
        } catch (Exception e) {
            SQLException sqle = new SQLException("Unable to get JNDI Connection to " + resource);
            sqle.initCause(e);
            throw new RuntimeException(e.getMessage(),sqle);
        } finally {
            // A failure to close the context is ignored.
            try {
                // The context is closed on success and failure alike; it is still null here only
                // if the InitialContext constructor threw.
                if (context != null) {
                    context.close();
                }
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public <T> T getAdapter(Class<T> classObject) 
    {
        // Only IDataSource is supported; any other class yields null.
        if (classObject == IDataSource.class) {
            return classObject.cast(new DSWrapper(this));
        }
        return null;
    }
}
