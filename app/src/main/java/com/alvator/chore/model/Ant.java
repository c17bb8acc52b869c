/*
 * Models an ant task: a target name plus an AntFile that the task owns. The task passes loaded and
 * dispose on to that file and copies the file along with itself. copyAttrs, shallowCopy and
 * copyInto each handle the target on top of what Task does. deepCopy also gives the copy its own
 * AntFile, while shallowCopy sets only the target itself.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Runs a target of an Ant build file. An empty target means the build file's default target.
 */
public class Ant extends Task implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "ant";
	}
	public void loaded()
	{
		super.loaded();
		if (m_AntFile != null)
			m_AntFile.loaded();
	}
	public void dispose()
	{
		super.dispose();
		if (m_AntFile != null)
			m_AntFile.dispose();
		// After dispose the field is null, so loaded and copyInto skip it and getAntFile returns
		// null.
		m_AntFile = null;
	}
	public void copyAttrs(Element elem)
	{
		if (m_Target != null)
			elem.setAttribute("target", m_Target);
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		Ant copy = (Ant) super.shallowCopy();
		copy.m_Target = m_Target;
		return copy;
	}
	public String getTypeName()
	{
		return "Ant";
	}
	public AntFile getAntFile()
	{
		return m_AntFile;
	}
	public void setAntFile(AntFile antFile)
	{
		m_AntFile = antFile;
	}
	public String getTarget()
	{
		return m_Target;
	}
	public void setTarget(String target)
	{
		m_Target = target;
	}
	public Ant deepCopy()
	{
		Ant copy = new Ant();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(Ant copy)
	{
		super.copyInto(copy);
		copy.m_Target = m_Target;
		// The copy gets its own AntFile, so changing its build file leaves the original untouched.
		// When this task's file is null, the copy keeps the empty AntFile that new Ant() gave it.
		if (m_AntFile != null)
			copy.m_AntFile = m_AntFile.deepCopy();
	}
	/**
	 * Every new Ant starts with an empty AntFile, so a task made in code, or read without an
	 * ant-file child, still has one.
	 */
	protected AntFile m_AntFile = new AntFile();
	protected String m_Target;
}
