/*
 * Splits the records of a parent data source among output listeners, using a list of JavaScript
 * tests. Each listener is keyed by the name of the IDataSource it adapts to. Each test names the
 * listener that receives the records it accepts. ChoiceProcessor is pushed into the parent: it
 * forwards start, group and end events to every registered listener, and sends each record to the
 * first test that accepts it. In push-through mode, pushTo only registers listeners, and
 * pushThrough later drives a single push for all of them. Otherwise, each pushTo call runs its own
 * push.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InputDataSource extends AbstractDataSource
{
    public InputDataSource(String name, IDataSource parent)
    {
        m_Name = name;
        m_Parent = parent;
    }
    
    /**
     * Get name of this DataSource
     */
    public String getName()
    {
        return m_Name;
    }
    
    /**
     * Get a description of this DataSource
     */
    public String getDescription()
    {
        return m_Description;
    }
    
    /**
     * Get type of this DataSource
     */
    public String getType()
    {
        return "Input";
    }

    public DataSchema getSchema()
    {
    	return m_Parent.getSchema();
    }
    
    public IDataSource getParent()
    {
    	return m_Parent;
    }
    
    public void addTest(String name, String t)
    {
    	m_TestList.add(new Test(name, t));
    }
    
    public List<Test> getTests()
    {
    	return Collections.unmodifiableList(m_TestList);
    }
    
    /**
     * Returns the key used, or null when the listener is not a DataListener2 or has no IDataSource
     * adapter; such listeners are logged and not registered. A second listener with the same name
     * replaces the first.
     */
    public String addListener(DataListener dl)
    {
    	String id = null;
    	
		if (dl instanceof DataListener2)
		{
			DataListener2 dl2 = (DataListener2)dl;
			IDataSource output_ds = dl2.getAdapter(IDataSource.class);
			
			if (output_ds != null)
			{
				id = output_ds.getName();
				m_ListenerMap.put(id, dl);
			}
			else
			{
				m_Log.error("DataListener2 "+dl.getClass().getName()+" has no IDataSource");
			}
		}
		else
		{
			m_Log.error("DataListener "+dl.getClass().getName()+" is not a DataListener2");
		}
		return id;
    }
    
    /**
     * In normal mode the listener is registered only for the length of this push and removed
     * afterwards. In push-through mode it stays registered until pushThrough runs or
     * enablePushThrough clears the map.
     */
    public void pushTo(PushContext ctx, DataListener listener)
    {
    	String id = addListener(listener);    	
    	
    	if (!m_IsPushThrough)
    	{
	    	ChoiceProcessor cp = new ChoiceProcessor(ctx, null);
	    	m_Parent.pushTo(ctx, cp);
	    	
	    	if (id != null)
	    	{
	    		m_ListenerMap.remove(id);
	    	}
    	}
    }
    
    /**
     * The listener given here receives start, group and end events, but no records; records reach
     * only the listeners in the map.
     */
    public void pushThrough(PushContext ctx, DataListener listener)
    {
    	assert(m_IsPushThrough);
    	
		if (m_Log.isDebugEnabled())
		{
			dumpDebugInfo();
		}
		
		ChoiceProcessor cp = new ChoiceProcessor(ctx, listener);
		m_Parent.pushTo(ctx, cp);
    }
    
    /**
     * Switching mode in either direction clears every registered listener.
     */
    public void enablePushThrough(boolean on)
    {
    	m_IsPushThrough = on;
    	
    	m_ListenerMap.clear();
    }
    
    private void dumpDebugInfo()
    {
	    m_Log.debug("---- Input Processor: "+m_Name+" ----");
		m_Log.debug("Listener Map");
		int ix = 0;
		for (Map.Entry<String, DataListener> e : m_ListenerMap.entrySet())
		{
			m_Log.debug(""+ix+"/ "+e.getKey()+"->"+e.getValue());
			ix++;
		}
		m_Log.debug("--");
		
		ix = 0;
		m_Log.debug("Test List");
		for (Test test : m_TestList)
		{
			m_Log.debug(""+ix+"/ "+test.name+" "+test.test);
			ix++;
		}
    }

    /**
     * Name is the target listener's name and test is the script text. Script is the compiled form,
     * which is cached on the shared Test and therefore compiled only once across pushes.
     */
    public static class Test
    {
    	public Test(String name, String test)
    	{
    		this.name = name;
    		this.test = test;
    	}
    	
    	public String name;
    	public String test;
    	public CompiledScript script;
    }
    
    private class ChoiceProcessor implements DataListener2
    {
    	public ChoiceProcessor(PushContext ctx, DataListener output)
    	{
        	m_Context = ctx;
        	m_OutputDL = output;
        	
			m_Engine = JavaScriptEngine.getInstance();
			
			// Tests with empty text keep a null script, and processRecord treats a null script as
			// the catch-all.
			int ix = 0;
			int count = m_TestList.size();
			for (ix = 0; ix < count; ix++)
			{
				Test t = m_TestList.get(ix);
				if (t.script == null && StringUtil.notEmpty(t.test))
				{
					t.script = m_Engine.compile("Input "+t.name, t.test);
				}
			}
    	}
    	
    	/**
    	 * A processor handed to another InputDataSource's addListener is keyed there under this
    	 * source's name.
    	 */
    	public <T> T getAdapter(Class<T> clazz)
    	{
    		if (clazz == IDataSource.class)
    		{
    			return clazz.cast(InputDataSource.this);
    		}
    		return null;
    	}
    	
    	/**
    	 * Falls back to the name with "_discard" appended. For example, test "valid" with no
    	 * "valid" listener routes to "valid_discard" if that listener is registered.
    	 */
    	private DataListener getTarget(String name)
    	{
    		DataListener dl = m_ListenerMap.get(name);
    		if (dl == null)
    		{
    			dl = m_ListenerMap.get(name+"_discard");
    		}
    		return dl;
    	}
    	
    	public void startData(IDataSource dataSource)
    	{    		
    		// The scope is pushed onto the shared engine here and popped in endData, so every
    		// startData must be paired with an endData. processRecord also relies on the scope
    		// created here.
    		m_RecordScope = new RecordScope(getSchema());
    		m_RecordScope.setContext(m_Context);
    		
			m_Engine.pushScope(m_RecordScope);
			
			Iterator<DataListener> it = m_ListenerMap.values().iterator();
			while (it.hasNext())
			{
			    DataListener listener = it.next();
			    listener.startData(InputDataSource.this);
			}
			
			if (m_OutputDL != null)
			{
				m_OutputDL.startData(InputDataSource.this);
			}
    	}

        public void startGroup(DataGroup group)
        {
			Iterator<DataListener> it = m_ListenerMap.values().iterator();
			while (it.hasNext())
			{
			    DataListener listener = it.next();
			    listener.startGroup(group);
			}
			
			if (m_OutputDL != null)
			{
				m_OutputDL.startGroup(group);
			}
        }

    	public boolean processRecord(DataRecord record)
    	{
    		boolean ok = true;
    		int count = m_TestList.size();
    		
			// Set up our DataRecord/RecordScope    		
    		m_RecordScope.setData(record.getData());
    		
    		// Tests run in list order and the first accepting test ends the loop. The result is
    		// the receiving listener's return value, or true when no listener got the record.
    		for (int i = 0; i < count; i++)
    		{
    			Test choice = m_TestList.get(i);
    			// A test without a script accepts every record that reaches it, and the loop stops
    			// even when no target listener exists.
    			if (choice.script == null)
    			{
    				DataListener dl = getTarget(choice.name);
    				if (dl != null)
    				{
    					ok = dl.processRecord(record);
    				}
    				break;
    			}
    			try
    			{
    				Object r = choice.script.eval(m_RecordScope);
    				// Only a result equal to Boolean.TRUE counts as a match; other truthy script
    				// values fall through to the next test.
    				if (r.equals(Boolean.TRUE))
    				{
        				DataListener dl = getTarget(choice.name);
        				if (dl != null)
        				{
        					if (m_Log.isDebugEnabled())
        					{
            					m_Log.debug("Record following flow "+i);
        					}
        					ok = dl.processRecord(record);
            				break;
        				}
        				else
        				{
        					if (m_Log.isDebugEnabled())
        					{
            					m_Log.debug("Record matches no tests");
        					}
        					// A matching test whose target is missing still stops the loop, so the
        					// record goes nowhere.
        					break;
        				}
    				}
    			}
    			catch(ScriptException se)
    			{
    				// The error is logged once per processor, which means once per push. The
    				// failing test counts as no match and the loop goes on to the next test.
    				if (!m_WarnedAlready)
    				{
    					m_JSLog.error("ScriptException: ("+choice.name+") \""+choice.test+"\" : "+se, se);
    					m_WarnedAlready = true;
    				}
    			}
    		}
    		return ok;
    	}

        public void endGroup(DataGroup group)
        {
			Iterator<DataListener> it = m_ListenerMap.values().iterator();
			while (it.hasNext())
			{
			    DataListener listener = it.next();
			    listener.endGroup(group);
			}
			
			if (m_OutputDL != null)
			{
				m_OutputDL.endGroup(group);
			}
        }
        
        public void endData(IDataSource dataSource)
        {
			Iterator<DataListener> it = m_ListenerMap.values().iterator();
			while (it.hasNext())
			{
			    DataListener listener = it.next();
			    listener.endData(InputDataSource.this);
			}
			
			if (m_OutputDL != null)
			{
				m_OutputDL.endData(InputDataSource.this);
			}
			
			m_Engine.popScope();
        }
        
        private PushContext				m_Context;
        private DataListener			m_OutputDL;
        private JavaScriptEngine		m_Engine;
        private RecordScope				m_RecordScope;
        private boolean					m_WarnedAlready;
    }
    
	Map<String, DataListener> m_ListenerMap = new HashMap<String, DataListener>();
	List<Test> m_TestList = new ArrayList<Test>();
	
    String		m_Name;
    String		m_Description;
    DataSchema	m_Schema;
    IDataSource	m_Parent;
    boolean		m_IsPushThrough;
    
	static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(InputDataSource.class);
	static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
