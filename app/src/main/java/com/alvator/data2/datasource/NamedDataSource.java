/*
 * Presents another data source under a different name. Only the name is its own; description,
 * type, parameters, schema and most adapter requests go to the wrapped source. During a push the
 * listener is wrapped, so startData and endData report this named source instead of the inner one.
 * A listener that asks the wrapper for an IDataSource adapter also gets the named source.
 */
package com.alvator.data2.datasource;

import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataListenerWrapper;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.List;

public final class NamedDataSource
	implements IDataSource
{
	public NamedDataSource (
		String name, IDataSource ds)
	{
		m_Name = name;
		m_DataSource = ds;
	}

	/* (non-Javadoc)
	 * @see com.alvator.arch.IAdaptable#getAdapter(java.lang.Class)
	 */
	@Override
	public <T> T getAdapter (
		Class<T> cAdapter)
	{
		// IAdaptable returns this wrapper itself; every other adapter type is looked up on the
		// wrapped source.
		if (cAdapter == IAdaptable.class) {
			return cAdapter.cast (this);
		}
		return m_DataSource.getAdapter (cAdapter);
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getName()
	 */
	@Override
	public String getName ()
	{
		return m_Name;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getDescription()
	 */
	@Override
	public String getDescription ()
	{
		return m_DataSource.getDescription ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getType()
	 */
	@Override
	public String getType ()
	{
		return m_DataSource.getType ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getParameters()
	 */
	@Override
	public List<Parameter> getParameters ()
	{
		return m_DataSource.getParameters ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getSchema()
	 */
	@Override
	public DataSchema getSchema ()
	{
		return m_DataSource.getSchema ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#pushTo(
	 *    com.alvator.data2.PushContext, 
	 *    com.alvator.data2.DataListener
	 * )
	 */
	@Override
	public void pushTo (
		PushContext context,
		DataListener listener)
	{
		// Wrapping the listener is what makes events carry this name; passing the listener
		// straight through would expose the inner source's identity.
		m_DataSource.pushTo (context, 
			new NameWrapper (listener));
	}
	
	/**
	 * Replaces the source given to startData and endData by the inner source with the enclosing
	 * NamedDataSource; the ds argument it receives is ignored.
	 */
	private final class NameWrapper
		extends DataListenerWrapper
		implements DataListener2
	{
		public NameWrapper (
			DataListener listener)
		{
			super (listener);
		}
	
		/* (non-Javadoc)
		 * @see com.alvator.arch.IAdaptable#getAdapter(java.lang.Class)
		 */
		@Override
		public <T> T getAdapter (
			Class<T> cAdapter)
		{
			if (cAdapter == IDataSource.class) {
				return cAdapter.cast (NamedDataSource.this);
			}
			// Any type other than IDataSource yields null here, without asking the wrapped
			// listener.
			return null;
		}

		/* (non-Javadoc)
		 * @see com.alvator.data2.DataListener2#startData(
		 *    com.alvator.data2.IDataSource
		 * )
		 */
		@Override
		public void startData (IDataSource ds)
		{
			m_Listener.startData (NamedDataSource.this);
		}

		/* (non-Javadoc)
		 * @see com.alvator.data2.DataListener2#endData(
		 *    com.alvator.data2.IDataSource
		 * )
		 */
		@Override
		public void endData (IDataSource ds)
		{
			m_Listener.endData (NamedDataSource.this);
		}
	}

	private final String m_Name;
	private final IDataSource m_DataSource;
}
