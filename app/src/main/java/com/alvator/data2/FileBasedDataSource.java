/*
 * Abstract base for data sources that carry three things: a security object (a BasicSecurity until
 * replaced), a dirty flag with change listeners, and a cached-file object created on first
 * request. getAdapter exposes all three by exact Class match and hands any other class to the
 * parent.
 */
package com.alvator.data2;

import com.alvator.arch.BasicSecurity;
import com.alvator.arch.CachedFile;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.IDirtyState;
import com.alvator.arch.ISecurity;

import java.util.ArrayList;
import java.util.List;

public abstract class FileBasedDataSource extends AbstractDataSource
	implements IDirtyState
{
	private ISecurity m_Security;
	private boolean m_IsDirty;
	private List<Listener> m_DirtyListeners;
	private ICachedFile m_CachedFile;

	public FileBasedDataSource()
	{
		m_Security = new BasicSecurity();
	}

	public <T> T getAdapter(Class<T> cls)
	{
		if (cls == IDirtyState.class)
		{
			return cls.cast(this);
		}
		else if (cls == ICachedFile.class)
		{
			// The cached file is created lazily here, so getCachedFile returns null until this
			// branch has run once.
			if (m_CachedFile == null)
			{
				m_CachedFile = new CachedFile();
			}
			return cls.cast(m_CachedFile);
		}
		else if (cls == ISecurity.class)
		{
			return cls.cast(m_Security);
		}
		else return super.getAdapter(cls);
	}
	
	public ISecurity getSecurity()
	{
		return m_Security;
	}

	public void setSecurity(ISecurity security)
	{
		m_Security = security;
	}


	/**
	 * Returns true if this object has changed since the last archive
	 */
	public boolean isDirty()
	{
		return m_IsDirty;
	}

	/**
	 * Set whether the dirty state of this object or not
	 */
	public void setDirty(boolean dirty)
	{
		// Listeners hear only real transitions, in the order they were added. Setting the same
		// value twice notifies no one.
		if (dirty != m_IsDirty)
		{
			m_IsDirty = dirty;
			if (m_DirtyListeners != null)
				for (Listener l : m_DirtyListeners)
					l.dirtyStateChanged(this);
		}
	}

	public void addDirtyListener(Listener l)
	{
		if (m_DirtyListeners == null) m_DirtyListeners = new ArrayList<Listener>();
		m_DirtyListeners.add(l);
	}

	public void removeDirtyListener(Listener l)
	{
		m_DirtyListeners.remove(l);
	}

	public ICachedFile getCachedFile()
	{
		return m_CachedFile;
	}
}
