/*
 * Binds one RenderContainer to each thread through a ThreadLocal, so the static get and getOrNull
 * can reach services in the current thread's ElixirContainer without passing it around. The
 * constructor installs the new instance on the calling thread and registers it in its own
 * container. install swaps in another instance, release clears the slot without disposing, and
 * dispose tears down the container and clears the slot. The constructor and install both log an
 * error when the thread already holds a container, then go on anyway.
 */
package com.alvator.report2;

import com.alvator.arch.ElixirContainer;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;

/**
 * Holds the container used while rendering, one per thread. Rendering is
 * expected to be performed on the thread calling the renderer.
 */

public class RenderContainer
{
	public static RenderContainer current()
	{
		return m_Current.get();
	}

	/**
	 * Throws IllegalThreadStateException when this thread has no container; getOrNull returns null
	 * in that case instead.
	 */
	public static <T>T get(Class<T> cls)
	{
		RenderContainer that = m_Current.get();

		if (that == null)
		{
			throw new IllegalThreadStateException("This thread doesn't have a RenderContainer");
		}

		return that.m_Container.get(cls);
	}

	public static <T>T getOrNull(Class<T> cls)
	{
		RenderContainer that = m_Current.get();

		if (that == null)
		{
			return null;
		}

		return that.m_Container.get(cls);
	}

	public static void install(RenderContainer that)
	{

		// Replacing an existing container is only logged; the old one is not disposed.
		if (m_Current.get() != null)
		{
			m_Log.error("Constructor: This thread already has a RenderContainer");
			RenderContainer old = m_Current.get();
			m_Log.error("old RenderContainer is: " + old.m_Id);
			m_Log.error("Thread is: " + Thread.currentThread());
		}

		m_Current.set(that);
		if (m_Log.isDebugEnabled())
		{
			m_Log.debug("installed " + that.m_Id + " " + Thread.currentThread());
		}
	}
	
	/**
	 * Clears the thread's slot without disposing the container; on a thread with no container
	 * nothing is logged.
	 */
	public static void release()
	{
		RenderContainer that = m_Current.get();
		m_Current.set(null);
		if (that != null && m_Log.isDebugEnabled())
		{
			m_Log.debug("released " + that.m_Id + " " + Thread.currentThread());
		}
	}

	public RenderContainer(MimeType mimeType)
	{
		
		if (m_Current.get() != null)
		{
			m_Log.error("Constructor: This thread already has a RenderContainer"); //$NLS-1$
			RenderContainer old = m_Current.get();
			m_Log.error("old RenderContainer is: " + old.m_Id);
			m_Log.error("Thread is: " + Thread.currentThread());
		}

		m_Id = nextId();
		m_Container = new ElixirContainer();
		m_MimeType = mimeType;
		m_Current.set(this);
		// Code that holds only the ElixirContainer can find this RenderContainer again through
		// this registration.
		m_Container.register(RenderContainer.class, this);
		if (m_Log.isDebugEnabled())
		{
			m_Log.debug("created " + m_Id + " " + Thread.currentThread());
		}
	}

	public MimeType getMimeType()
	{
		return m_MimeType;
	}

	public void dispose()
	{
		m_Container.dispose();
		// ThreadLocal.set affects only the calling thread, so calling dispose from another thread
		// leaves the creator's slot pointing at the disposed container.
		m_Current.set(null);
		if (m_Log.isDebugEnabled())
		{
			m_Log.debug("disposed " + m_Id + " " + Thread.currentThread());
		}
	}
	
	protected ElixirContainer getContainer()
	{
		return m_Container;
	}

	/**
	 * Synchronized so ids stay distinct when several threads create containers at once. Ids start
	 * at 0, and in this class they appear only in log messages.
	 */
	private static synchronized int nextId()
	{
		return m_NextId++;
	}

	private static ThreadLocal<RenderContainer> m_Current = new ThreadLocal<RenderContainer>();

	protected ElixirContainer m_Container;

	protected MimeType m_MimeType;
	
	protected int m_Id;

	private static int m_NextId;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RenderContainer.class);

}
