/*
 * Holds one sub-plot of a composite chart: string and number settings, plus a data scope and a
 * chart type held as child beans. A new instance starts with a Group-range data scope, weight 1,
 * axis location top_or_left and the enabled flag set. loaded() and dispose() pass down to both
 * children, and copyAttrs writes the settings onto an element. shallowCopy and deepCopy differ in
 * whether the children are copied.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.DataScope;
import com.alvator.sax.IBean;

public class SubPlot implements IBean {
	/**
	 * isHidden answers false for any name, the log helpers forward to the class logger, and
	 * m_IsLoaded is set only by loaded().
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SubPlot.class);protected boolean m_IsLoaded;public static boolean isHidden( String name ){return false;}protected static void logError( String message ){m_Log.error(message);}protected static void logError( String message, Throwable t ){m_Log.error(message,t);}protected static void logInfo( String message ){m_Log.info(message);}
	/**
	 * Back-link to the owning chart. It is transient and neither copy method copies it, so a copy
	 * has no parent until setCompositeChart is called.
	 */
	private transient CompositeChart m_CompositeChart;
	protected DataScope m_DataScope = new DataScope();
	protected ChartType m_ChartType;
	protected String m_Category;
	protected String m_Type;
	protected String m_AxisLocation;
	protected String m_Name;
	protected Integer m_Weight;
	protected boolean m_Enabled;
	
	public SubPlot() {
		// Every new sub-plot starts with a data scope ranged over Group. A parsed or deep-copied
		// data scope replaces this object.
		m_DataScope.setRange( "Group" );
		m_Weight = 1;
		m_AxisLocation = "top_or_left";
		m_Enabled = true;
		
	}
	
	public String getTagName() {
		return "sub-plot";
	}
	
	public void loaded() {
		m_IsLoaded = true;
		// Either child can be null after dispose() or a null setter, so each is checked before it
		// is told that loading finished.
		if( m_DataScope != null )
			m_DataScope.loaded();
		if( m_ChartType != null )
			m_ChartType.loaded();
		
	}
	
	public void dispose() {		
		if( m_DataScope != null ) {
			if(m_DataScope != null) m_DataScope.dispose();
			// Nulling each child after disposing it means a second dispose() or a later loaded()
			// skips that child.
			m_DataScope = null;
		}
		if( m_ChartType != null ) {
			if(m_ChartType != null) m_ChartType.dispose();
			m_ChartType = null;
		}
		
	}

	/**
	 * Null strings and a null weight are skipped. The hidden attribute is always set, because it
	 * comes from the primitive enabled flag.
	 */
	public void copyAttrs( Element element ){
		if( m_Category != null )
			element.setAttribute("category", m_Category);
		if( m_Type != null )
			element.setAttribute("type", m_Type);
		if( m_AxisLocation != null )
			element.setAttribute("axis-location", m_AxisLocation);
		if( m_Name != null )
			element.setAttribute("name", m_Name);
		if( m_Weight != null )
			element.setAttribute("weight", m_Weight.toString());
		element.setAttribute("hidden", m_Enabled ? "Yes" : "No");
	} // copyAttrs
	
	/**
	 * Creates the copy through the runtime class's no-argument constructor, so a subclass needs
	 * one. Only the scalar settings are copied. The data scope and chart type are the defaults
	 * that constructor builds: a new Group-range scope and no chart type.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		SubPlot obj = (SubPlot) this.getClass().newInstance();
		obj.m_Category = m_Category;
		obj.m_Type = m_Type;
		obj.m_AxisLocation = m_AxisLocation;
		obj.m_Name = m_Name;
		obj.m_Weight = m_Weight;
		obj.m_Enabled = m_Enabled;
		return obj ;
	}

	public CompositeChart getCompositeChart() {
		return m_CompositeChart;
	}
	
	public void setCompositeChart( CompositeChart compositeChart ) {
		m_CompositeChart = compositeChart;
	}
	
	public DataScope getDataScope() {
		return m_DataScope;
	}
	
	public void setDataScope( DataScope dataScope ) {
		m_DataScope = dataScope;
	}
	
	public ChartType getChartType() {
		return m_ChartType;
	}
	
	public void setChartType( ChartType chartType ) {
		m_ChartType = chartType;
	}
	
	public String getCategory() {
		return m_Category;
	}
	
	public void setCategory( String category ) {
		m_Category = category;
	}
	
	public String getType() {
		return m_Type;
	}
	
	public void setType( String type ) {
		m_Type = type;
	}
	
	public String getAxisLocation() {
		return m_AxisLocation;
	}
	
	public void setAxisLocation( String axisLocation ) {
		m_AxisLocation = axisLocation;
	}
	
	public String getName() {
		return m_Name;
	}
	
	public void setName( String name ) {
		m_Name = name;
	}
	
	public Integer getWeight() {
		return m_Weight;
	}
	
	public void setWeight( Integer weight ) {
		m_Weight = weight;
	}
	
	public boolean isEnabled() {
		return m_Enabled;
	}
	
	public void setEnabled( boolean enabled ) {
		m_Enabled = enabled;
	}

public SubPlot deepCopy() {
        SubPlot out = new SubPlot();
        copyInto(out);
        return out;
    }

    /**
     * Scalars are copied directly and children through their own deepCopy. Where the source child
     * is null, the target keeps what its constructor made, so a source with no data scope yields a
     * copy with a new Group-range scope.
     */
    protected void copyInto(SubPlot out) {
        out.m_Category = m_Category;
        out.m_Type = m_Type;
        out.m_AxisLocation = m_AxisLocation;
        out.m_Name = m_Name;
        out.m_Weight = m_Weight;
        out.m_Enabled = m_Enabled;

        if( m_DataScope != null )
            out.m_DataScope = m_DataScope.deepCopy();
        if( m_ChartType != null )
            out.m_ChartType = m_ChartType.deepCopy();
    }
} // SubPlot
