/*
 * Holds two immutable flags, keep totals and remove empty groups, which CubeGrouping reads through
 * getOptions and isRemoveEmpty. The Builder from build() sets either flag by chained calls, and
 * both flags default to false. options() creates a new instance each time, so later builder
 * changes do not alter options already created.
 */
package com.alvator.data2.olap;

public class CubeGroupingOptions
{
	public static CubeGroupingOptions.Builder build()
	{ return(new CubeGroupingOptions.Builder()); }
	
	public CubeGroupingOptions(
		boolean	a_KeepTotals,
		boolean	a_RemoveEmpty)
	{
		m_KeepTotals = a_KeepTotals;
		m_RemoveEmpty = a_RemoveEmpty;
	}

	public boolean isKeepTotals()
	{ return(m_KeepTotals); }
	
	public boolean isRemoveEmpty()
	{ return(m_RemoveEmpty); }
	
	public static class Builder
	{
		public Builder()
		{}
		
		public Builder setKeepTotals(boolean a_KeepTotals)
		{ 
			m_KeepTotals = a_KeepTotals;
			return(this);
		}
		
		public Builder setRemoveEmpty(boolean a_RemoveEmpty)
		{ 
			m_RemoveEmpty = a_RemoveEmpty;
			return(this);
		}
		
		public CubeGroupingOptions 	options()
		{ return(new CubeGroupingOptions(m_KeepTotals, m_RemoveEmpty)); }
		
		private boolean		m_KeepTotals;
		private boolean		m_RemoveEmpty;
	}
	
	private final boolean					m_KeepTotals;
	private final boolean					m_RemoveEmpty;
}
