/*
 * Provides the three cache modes as fixed instances compared by identity, with getInstance mapping
 * a name to one of them.
 */
package com.alvator.data2.datasource.cache;

public final class Mode
{

	/**
	 * The name constants below are compile-time constants, so they already hold their values when
	 * these instances are created.
	 */
	public static final Mode CACHE = new Mode(Mode.CACHE_NAME), STAGE = new Mode(Mode.STAGE_NAME), DISABLED = new Mode(Mode.DISABLED_NAME);

	public static Mode getInstance(String name)
	{
		// A null or unknown name falls back to DISABLED.
		if (CACHE_NAME.equals(name))
			return CACHE;
		else if (STAGE_NAME.equals(name))
			return STAGE;
		else
			return DISABLED;
	}

	private Mode(String name)
	{
		m_Name = name;
	}

	public String toString()
	{
		return m_Name;
	}

	public static final String CACHE_NAME = "Cache";
	public static final String STAGE_NAME = "Stage";
	public static final String DISABLED_NAME = "Disabled";

	private final String m_Name;

}
