package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.Script;
import com.alvator.repository.RMLFileObject;
import com.alvator.sax.IBean;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Bean for a "composite-chart" element: an optional chart type, an optional on-configure script
 * and an ordered list of sub-plots, plus plain attributes written by copyAttrs and the SAX writer.
 */
public class CompositeChart implements IBean, IChart 
{
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CompositeChart.class);


    /**
     * Set by loaded() and never cleared in this class, not even by dispose().
     */
    protected boolean m_IsLoaded;

    /** Open constant for {@link #getCategory()}. */
    public static final String CATEGORY_MULTIAXIS = "MultiAxis";
    public static final String CATEGORY_COMBO = "Combo";

    public static final String PLOT_CATEGORY = "CategoryPlot"; 
    public static final String PLOT_XY = "XYPlot";

    public static final String TYPE_AXIS_RANGE = "Range"; 
    public static final String TYPE_AXIS_DOMAIN = "Domain";

    protected static void logError(String msg) { m_Log.error(msg); }
    protected static void logError(String msg,Throwable e) { m_Log.error(msg,e); }
    protected static void logInfo(String msg) { m_Log.info(msg); }

    /**
     * Returns false for every field name, so no field of this bean is hidden.
     */
    public static boolean isHidden(String fieldName) { return false; }
    /** Open tag. */
    protected ChartType m_ChartType;

    /** Open tag method. @return Returns the chart-type. */
    public ChartType getChartType() { return m_ChartType; }
    /** Open tag method. @param chartType The chart-type to set. */
    public void setChartType(ChartType chartType) 
    { 
        m_ChartType = chartType; 
    }

    /** Open tag. */
    protected Script m_OnConfigure;

    /** Open tag method. @return Returns the on-configure. */
    public Script getOnConfigure() { return m_OnConfigure; }
    /** Open tag method. @param onConfigure The on-configure to set. */
    public void setOnConfigure(Script onConfigure) 
    { 
        m_OnConfigure = onConfigure; 
    }

    /** Open tag contains array. */
    protected List<SubPlot> m_SubPlot = new ArrayList<SubPlot>();

    /** Open tag method. @return Return the index'th sub-plot. */
    public SubPlot getSubPlot(int index) { return m_SubPlot.get(index); }
    /** Open tag method. @return Return the count of sub-plot. */
    public int getSubPlotCount() { return m_SubPlot.size(); }
    /** Open tag method. @return Return an iterator over the sub-plot. */
    public Iterator<SubPlot> getSubPlotIterator() { return m_SubPlot.iterator(); }
    /** Open tag method. Append an element to the array. @param elt The object to add. */
    public void addSubPlot(SubPlot elt) 
    { 
        m_SubPlot.add(elt); 
    }
    /** Open tag method. Insert an element to the array. @param index The index of elt. 
     * @param elt The object to add. */
    public void addSubPlot(int index, SubPlot elt) 
    { 
        m_SubPlot.add(index, elt); 
    }
    /** Open tag method. Append elements to the array. @param elts The collection of objects to add. */
    public void addAllSubPlots(Collection<SubPlot> elts) 
    { 
        m_SubPlot.addAll(elts); 
    }
    /** Open tag method. Return the position of the element. @param elt The object to search. 
     * @return Return the index of elt. */
    public int indexOfSubPlot(SubPlot elt) { return m_SubPlot.indexOf(elt); }
    /** Open tag method. Remove element from the array. @param elt The object to remove. */
    public void removeSubPlot(SubPlot elt) 
    { 
        m_SubPlot.remove(elt); 
    }
    /** Open tag method. Remove all elements from the array. @param elts The collection of objects to remove. */
    public void removeAllSubPlots(Collection elts) 
    { 
        m_SubPlot.removeAll(elts); 
    }
    /** Open tag method. Remove all elements from the array. */
    public void removeAllSubPlots() 
    { 
        m_SubPlot.clear(); 
    }
    /** Open set collection method. @return Returns the sub-plot. */
    public List<SubPlot> getSubPlotList() { return m_SubPlot; }
    /** Open set collection method. @param subPlotList The sub-plot to set. */
    public void setSubPlotList(List<SubPlot> subPlotList) 
    { 
        // Stores the given list itself, not a copy, so the caller and this chart share one list.
        m_SubPlot = subPlotList; 
    }

    /** Hidden transient attribute. */
    protected transient RMLFileObject m_FileObject;

    /** Open tag attribute method. @return Returns the file-object. */
    public RMLFileObject getFileObject() { return m_FileObject; }
    /** Open tag attribute method. @param fileObject The file-object to set. */
    public void setFileObject(RMLFileObject fileObject) 
    { 
        m_FileObject = fileObject; 
    }

    /** Open tag attribute. */
    protected String m_Category;

    /** Open tag attribute method. @return Returns the category. */
    public String getCategory() { return m_Category; }
    /** Open tag attribute method. @param category The category to set. */
    public void setCategory(String category) 
    { 
        m_Category = category; 
    }

    /** Open tag attribute. */
    protected String m_Type;

    /** Open tag attribute method. @return Returns the type. */
    public String getType() { return m_Type; }
    /** Open tag attribute method. @param type The type to set. */
    public void setType(String type) 
    { 
        m_Type = type; 
    }

    /** Open tag attribute. */
    protected Locale m_Locale;

    /** Open tag attribute method. @return Returns the locale. */
    public Locale getLocale() { return m_Locale; }
    /** Open tag attribute method. @param locale The locale to set. */
    public void setLocale(Locale locale) 
    { 
        m_Locale = locale; 
    }

    /** Open tag attribute. */
    protected Color m_BackgroundColor;

    /** Open tag attribute method. @return Returns the background-color. */
    public Color getBackgroundColor() { return m_BackgroundColor; }
    /** Open tag attribute method. @param backgroundColor The background-color to set. */
    public void setBackgroundColor(Color backgroundColor) 
    { 
        m_BackgroundColor = backgroundColor; 
    }

    /** Open tag attribute. */
    protected Double m_SubPlotGap;

    /** Open tag attribute method. @return Returns the subplot-gap. */
    public Double getSubPlotGap() { return m_SubPlotGap; }
    /** Open tag attribute method. @param subPlotGap The subplot-gap to set. */
    public void setSubPlotGap(Double subPlotGap) 
    { 
        m_SubPlotGap = subPlotGap; 
    }

    /** Open tag attribute. */
    protected String m_DomainRangeType = TYPE_AXIS_RANGE;

    /** Open tag attribute method. @return Returns the domain-range-type. */
    public String getDomainRangeType() { return m_DomainRangeType; }
    /** Open tag attribute method. @param domainRangeType The domain-range-type to set. */
    public void setDomainRangeType(String domainRangeType) 
    { 
        m_DomainRangeType = domainRangeType; 
    }
    /**
     * Constructor.
     */
    public CompositeChart() {
    }

    /*
     ** beginregion element
     */
    /* INDENT-OFF */
    /**
     * @return Returns the tag name.
     */
    public String getTagName() { 
        return "composite-chart"; 
    }
    /* INDENT-ON */
    /** 
     * Called after the tree of beans is constructed from session. 
     */
    public void loaded() 
    {
        // The flag is set before the children are notified, so a child that checks its parent
        // during loaded() already sees it as loaded.
        m_IsLoaded = true;
        if (m_ChartType != null) {
            m_ChartType.loaded();
        }
        if (m_OnConfigure != null) {
            m_OnConfigure.loaded();
        }
        // Sub-plots are notified in list order; a null entry in the list would throw here.
        for (IBean c : m_SubPlot) {
            c.loaded();
        }
    }
    /** 
     * Disposes the child beans of this chart.
     */
    public void dispose() 
    {
        // Each child is disposed before its reference is dropped, so the child can still release
        // its own parts.
        if (m_ChartType != null) {
            if (m_ChartType != null) {
                m_ChartType.dispose();
            }
            m_ChartType = null;
        }
        if (m_OnConfigure != null) {
            if (m_OnConfigure != null) {
                m_OnConfigure.dispose();
            }
            m_OnConfigure = null;
        }
        if (m_SubPlot != null) {
            for (IBean c : m_SubPlot) {
                c.dispose();
            }
        }
        // The list is nulled, not cleared, so later calls that walk the sub-plots, such as
        // loaded() or deepCopy(), throw after dispose().
        m_SubPlot = null;
    }
    /*
     ** endregion element
     */
    /*
     ** beginregion copy
     */
    /**
     * Copy all attributes in this bean to the JDOM element.
     * 
     * @param elem The JDOM element.
     */
    public void copyAttrs(Element elem) {
        // Null attributes are left out of the element, except background-color, which is always
        // set to whatever name StandardColor gives, even for a null color.
        if (m_Category != null) { 
            elem.setAttribute("category", m_Category); 
        }
        if (m_Type != null) { 
            elem.setAttribute("type", m_Type); 
        }
        // Locale.toString() gives a form such as "en_US", which is what the SAX reader passes to
        // BeanUtil.buildLocale.
        if (m_Locale != null) { 
            elem.setAttribute("locale", m_Locale.toString()); 
        }
        elem.setAttribute("background-color", StandardColor.getColorName(m_BackgroundColor)); 
        if (m_SubPlotGap != null) { 
            elem.setAttribute("subplot-gap", m_SubPlotGap.toString()); 
        }
        if (m_DomainRangeType != null) { 
            elem.setAttribute("domain-range-type", m_DomainRangeType); 
        }

    }
    /* INDENT-OFF */


    /**
     * Make a shallow copy of the bean.
     * 
     * @return A new instance of the copied bean.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // Uses the runtime class, so a subclass gets an instance of itself; the reflective call
        // needs a public no-argument constructor.
        CompositeChart newObj = (CompositeChart)this.getClass().newInstance();
        // Only attributes are copied here; the chart type, the script and the sub-plots stay unset
        // in the copy.
        newObj.m_FileObject = m_FileObject;
        newObj.m_Category = m_Category;
        newObj.m_Type = m_Type;
        newObj.m_Locale = m_Locale;
        newObj.m_BackgroundColor = m_BackgroundColor;
        newObj.m_SubPlotGap = m_SubPlotGap;
        newObj.m_DomainRangeType = m_DomainRangeType;
        return newObj;
    }
    /*
     * @see com.alvator.chart2.model.IChart#getGroup()
     */
    public Group getGroup() {
        // A composite chart has no group; callers must handle null.
        return null;
    }

    /* INDENT-ON */
    /*
     ** endregion copy
     */

    /**
     * Make a deep copy of this.
     */
    public CompositeChart deepCopy() 
    {

        // Always builds a plain CompositeChart, even when this is a subclass; subclasses need
        // their own deepCopy.
        CompositeChart newObj = new CompositeChart();
        copyInto(newObj);
        return newObj;
    }

    /**
     * Copy fields of this object to another object.
     */
    protected void copyInto(CompositeChart newObj) 
    {
        // File object, locale and color are shared by reference with the original; only the child
        // beans are deep-copied.
        newObj.m_FileObject = m_FileObject;
        newObj.m_Category = m_Category;
        newObj.m_Type = m_Type;
        newObj.m_Locale = m_Locale;
        newObj.m_BackgroundColor = m_BackgroundColor;
        newObj.m_SubPlotGap = m_SubPlotGap;
        newObj.m_DomainRangeType = m_DomainRangeType;
        if (m_ChartType != null) {
            newObj.m_ChartType = m_ChartType.deepCopy(); 
        }
        if (m_OnConfigure != null) {
            newObj.m_OnConfigure = m_OnConfigure.deepCopy(); 
        }
        // A fresh list, so sub-plots added to the copy later do not reach the original's list.
        newObj.m_SubPlot = new ArrayList<SubPlot>(); 
        for (SubPlot e : m_SubPlot) {
            newObj.addSubPlot(e.deepCopy()); 
        }
    }
}
