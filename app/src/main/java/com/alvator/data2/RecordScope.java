/*
 * Exposes one data row to Rhino scripts as a scope whose properties are the schema's columns, so
 * scripts read and write row values by column name while other names fall through to ordinary
 * scope properties. The constructor maps column names to array indices, and setData then supplies
 * the row. get and put translate between that array and script values. Changes made through put or
 * setData notify registered PropertyChangeListeners, and the script-callable substitute function
 * forwards text to the PushContext set by setContext.
 */
package com.alvator.data2;

import com.alvator.arch.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RecordScope extends ScriptableObject
{
	public RecordScope (DataSchema schema)
	{
		m_Schema = schema;
		// Registers the static substitute method as a script function; DONTENUM keeps it out of
		// for-in enumeration.
		defineFunctionProperties(NAMES, RecordScope.class, DONTENUM);

		int count = schema.getColumnCount();
		for (int i = 0; i < count; i++)
		{
			String name = schema.getColumnName(i);
			// Empty column names get no script property. A name like "1st" becomes "_1st", and if
			// two columns end up with the same key, the later index wins.
			if (StringUtil.notEmpty(name))
			{
				if (!Character.isJavaIdentifierStart(name.charAt(0)))
					name = "_" + name;
				m_Names.put(name, new Integer(i));
			}
		}
	}

	public void setContext (PushContext context)
	{
		m_Context = context;
	}

	//**********************************************************************
	// substitute Function
	//**********************************************************************

	private static final String[] NAMES =
	{
		"substitute"
	};

	/**
	 * Rhino passes the scope the function was found on as that, so it must be a RecordScope.
	 * Returns null when called with no arguments; otherwise the first argument is turned into text
	 * with String.valueOf.
	 */
	public static Object substitute (Context context, Scriptable that, Object[] args, Function func)
	{
		if (args.length > 0)
			return ((RecordScope)that).doSubstitute(String.valueOf(args[0]));
		else return null;
	}

	public String doSubstitute (String data)
	{
		// Without a context the text comes back unchanged.
		if (m_Context != null)
			return m_Context.substitute(data);
		return data;
	}

	//**********************************************************************
	// Record methods
	//**********************************************************************

	public void setData (Object[] data)
	{
		m_Data = data;
		// Old and new values are both null, so listeners learn only that the whole row was
		// replaced.
		if (m_Listeners != null)
			fire(new PropertyChangeEvent(this, "data", null, null));
	}

	public Object getData (int index)
	{
		return m_Data[index];
	}

	/**
	 * Requires setData first. Keys are the raw schema names, not the underscore-prefixed script
	 * names, and each value is formatted by the schema according to its column type.
	 */
	public Map<String, String> getSubstitutionMap ()
	{
		Map<String, String> output = new HashMap<String, String>();

		for (int i = 0; i < m_Data.length; i++)
		{
			String name = m_Schema.getColumnName(i);
			DataType type = m_Schema.getColumnType(i);
			output.put(name, m_Schema.format(type, m_Data[i]));
		}
		return output;
	}

	//**********************************************************************
	// Scriptable overrides
	//**********************************************************************

	public String getClassName ()
	{
		return "RecordScope";
	}

	public boolean has (String name, Scriptable start)
	{
		// Column names count as present even before any row is set, though get then still falls
		// back to the superclass.
		if (m_Names.containsKey(name))
			return true;
		return super.has(name, start);
	}

	public Object get (String name, Scriptable start)
	{
		if (m_Data != null)
		{
			Integer index = m_Names.get(name);
			if (index == null)
				return super.get(name, start);

			Object value = m_Data[index.intValue()];
			// Characters become one-letter strings and BigDecimal values are wrapped through the
			// context's WrapFactory; other values are returned as stored.
			if (value instanceof Character)
			{
				value = String.valueOf(((Character)value).charValue());
			}
			else if (value instanceof BigDecimal)
			{
				Context ctx = Context.getCurrentContext();
				value = ctx.getWrapFactory().wrap(ctx, this, value, null);
			}
			return value;
		}
		else return super.get(name, start);
	}

	public void put (String name, Scriptable start, Object value)
	{
		if (m_Data != null)
		{
			Integer index = m_Names.get(name);
			if (index == null)
			{
				if (m_Listeners != null)
				{
					// With listeners attached, an unchanged value is not stored again and no event
					// is fired.
					Object oldValue = super.get(name, start);
					if (!equals(oldValue, value))
					{
						PropertyChangeEvent event =
							new PropertyChangeEvent(this, name, oldValue, value);
						super.put(name, start, value);
						fire(event);
					}
				}
				else super.put(name, start, value);
			}
			else
			{
				int i = index.intValue();
				Object newValue = value;

				// Wrapped Java objects are unwrapped so the row holds the underlying Java value.
				if (newValue instanceof NativeJavaObject)
					newValue = ((NativeJavaObject)newValue).unwrap();

				if (m_Listeners != null)
				{
					Object oldValue = m_Data[i];
					if (!equals(oldValue, newValue))
					{
						PropertyChangeEvent event =
							new PropertyChangeEvent(this, name, oldValue, newValue);
						m_Data[i] = newValue;
						fire(event);
					}
				}
				else m_Data[i] = newValue;
			}
		}
		else super.put(name, start, value);
	}

	//**********************************************************************
	// Observable stuff
	//**********************************************************************

	public void addPropertyChangeListener (PropertyChangeListener listener)
	{
		if (m_Listeners == null)
			m_Listeners = new ArrayList<PropertyChangeListener>();

		m_Listeners.add(listener);
	}

	public void removePropertyChangeListener (PropertyChangeListener listener)
	{
		if (m_Listeners != null)
			m_Listeners.remove(listener);
	}

	private void fire (PropertyChangeEvent event)
	{
		// Listeners are notified in the order they were added, on the calling thread.
		Iterator<PropertyChangeListener> iter = m_Listeners.iterator();
		while (iter.hasNext())
		{
			PropertyChangeListener l = iter.next();
			l.propertyChange(event);
		}
	}

	private boolean equals (Object one, Object two)
	{
		// Two nulls count as equal.
		if (one == null)
			return (two == null);
		return one.equals(two);
	}

	private final DataSchema m_Schema;
	/**
	 * Maps script property names to column indices; filled once in the constructor.
	 */
	private final Map<String, Integer> m_Names = new HashMap<String, Integer>();
	/**
	 * The current row, indexed like the schema columns; null until setData.
	 */
	private Object[] m_Data;
	/**
	 * Created by the first addPropertyChangeListener; while null, setData and put build no events.
	 */
	private List<PropertyChangeListener> m_Listeners;
	private PushContext m_Context;
}
