/*
 * Holds one invocation of a report section: an optional report name, a section name, a data-source
 * name, an enabled flag and an ordered list of Parameter beans. The four scalar values are reached
 * two ways. One is typed getters and setters. The other is an index-based property API, where each
 * index is m_IndexOffset plus a position 0–3 in the static name and type tables. Both ways trim
 * strings on write. Getters fall back to getDefaultPropertyValue when a field is null. Lifecycle
 * calls reach the parameters: loaded and dispose go to each one, and deepCopy copies each one.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyHolder;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SectionInvocation implements IBean, PropertyImplementor, ChangeNotifier, PropertyHolder, ISequenceStep, ISectionInvocation {
    /**
     * One logger for the whole class, used by the static log helpers, including from the static
     * initializer below.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SectionInvocation.class);
    /**
     * Becomes true once loaded() runs; dispose() does not reset it.
     */
    protected boolean m_IsLoaded;
    
    /**
     * Parameters in order; dispose() sets this to null, so dispose() has to be the last lifecycle
     * call on the bean.
     */
    protected List<Parameter> m_Parameter = new ArrayList<Parameter>();
    protected String  m_ReportName;
    /**
     * Starts as an empty string, so a fresh instance gives getDescription "Render " and copyAttrs
     * writes section="".
     */
    protected String  m_SectionName = "";
    protected String  m_DataSourceName;
    /**
     * Starts FALSE, so a new invocation is disabled and is written out as enabled="No" until
     * something sets it.
     */
    protected Boolean m_Enabled = Boolean.FALSE;
    
    /**
     * Created on the first add and dropped when the last listener is removed, so it exists only
     * while someone listens.
     */
    private Set<ChangeListener> m_ChangeListeners;
    
    protected static void logError(String str) {
        m_Log.error(str);
    }
    protected static void logError(String str, Throwable thr) {
        m_Log.error(str, thr);
    }
    protected static void logInfo(String str){
        m_Log.info(str);
    }
    
    public static boolean isHidden(String propertyName) {
        return false;
    }
    
    public String getTagName() {
        return "section-invocation";
    }
    
    /**
     * Marks this bean loaded, then forwards loaded() to every parameter in list order.
     */
    public void loaded() {
        m_IsLoaded = true;
        for (IBean bean : m_Parameter) {
            bean.loaded();
        }
    }
    
    /**
     * Disposes each parameter, then drops the list; the null check makes a second call do nothing.
     */
    public void dispose() {
        if (m_Parameter != null) {
            for (IBean bean : m_Parameter) {
                bean.dispose();
            }
        }
        m_Parameter = null;
    }
    
    /**
     * Reads the raw fields, not the defaults, and writes only non-null ones; enabled uses the same
     * "Yes"/"No" spelling that SectionInvocationSAX reads back.
     */
    public void copyAttrs(Element node) {
        if (m_ReportName != null) {
            node.setAttribute("report", m_ReportName);
        }
        if (m_SectionName != null) {
            node.setAttribute("section", m_SectionName);
        }
        if (m_DataSourceName != null) {
            node.setAttribute("data-source", m_DataSourceName);
        }
        if (m_Enabled != null) {
            node.setAttribute("enabled", m_Enabled.booleanValue() ? "Yes" : "No");
        }
    }
    
    /**
     * Builds an empty instance of the runtime class, so a subclass stays that subclass; no values
     * or parameters are copied, unlike deepCopy.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (SectionInvocation) getClass().newInstance();
    }
    
    /**
     * Example: report "Sales", section "Totals", data source "Q1" give "Render Sales:Totals with
     * data from Q1". A blank report name is left out, giving "Render Totals". Fields are read
     * directly, so defaults never appear here.
     */
    public String getDescription() {
        StringBuilder buf = new StringBuilder();
        buf.append("Render ");
        if (m_ReportName != null && m_ReportName.trim().length() > 0) {
            buf.append(m_ReportName + ":");
        }
        buf.append(m_SectionName);
        if (m_DataSourceName != null && m_DataSourceName.length() > 0) {
            buf.append(" with data from " + m_DataSourceName);
        }
        return buf.toString();
    }
    
    public void renameSection(String oldName, String newName) {
        // Compares through getSectionName, so a default name also matches; oldName must not be
        // null because equals is called on it.
        if (oldName.equals(getSectionName())) {
            setSectionName(newName);
        }
    }
    
    //--- Parameter property
    
    public void addParameter(Parameter val) {
        m_Parameter.add(val);
    }

    public void addParameter(int index, Parameter val) {
        m_Parameter.add(index, val);
    }

    public void addAllParameters(Collection<Parameter> vals) {
        m_Parameter.addAll(vals);
    }

    public int indexOfParameter(Parameter val) {
        return m_Parameter.indexOf(val);
    }
    
    public void removeParameter(Parameter val) {
        m_Parameter.remove(val);
    }

    public void removeAllParameters(Collection vals) {
        m_Parameter.removeAll(vals);
    }
    
    public void removeAllParameters() {
        m_Parameter.clear();
    }

    public Parameter getParameter(int index) {
        return m_Parameter.get(index);
    }

    public int getParameterCount() {
        return m_Parameter.size();
    }

    public Iterator<Parameter> getParameterIterator() {
        return m_Parameter.iterator();
    }

    public List<Parameter> getParameterList() {
        // Returns the live list, so changes made through it change this bean's parameters.
        return m_Parameter;
    }

    public void setParameterList(List<Parameter> vals) {
        // Stores the caller's list by reference; from here on the caller and this bean share one
        // list.
        m_Parameter = vals;
    }

    //---------------------------------------------------------
    
    public void addChangeListener(ChangeListener listener) {
        // A HashSet, so adding the same listener twice registers it once.
        if (m_ChangeListeners == null) {
            m_ChangeListeners = new HashSet<ChangeListener>();
        }
        m_ChangeListeners.add(listener);
    }
    
    public void removeChangeListener(ChangeListener listener) {
        // Needs a prior addChangeListener, since the set only exists while it holds listeners.
        m_ChangeListeners.remove(listener);
        if (m_ChangeListeners.size() == 0) {
            m_ChangeListeners = null;
        }
    }
    
    public void notifyChanged(String reason) {
        if (m_ChangeListeners != null) {
            // HashSet iteration order, so listeners are called in no fixed order; each gets this
            // bean and the reason.
            for (ChangeListener listener : m_ChangeListeners) {
                listener.beanChanged(this, reason);
            }
        }
    }
    
    /**
     * For each index, a null local value is replaced by the default and written back through
     * setPropertyValue, which trims strings. Defaults here are always null, so nothing changes
     * unless a subclass overrides getDefaultPropertyValue.
     */
    public void cacheProperties() {
        int count = getPropertyCount();
        for (int i = 0; i < count; i++) {
            Object val = getLocalPropertyValue(i);
            if (val == null) {
                val = getDefaultPropertyValue(i);
                setPropertyValue(i, val);
            }
        }
    }
    
    public String getReportName() {
        if (m_ReportName != null) {
            return m_ReportName;
        }
        // Slot 0 is the report name; with no stored value the default for that slot is returned.
        return (String)getDefaultPropertyValue(m_IndexOffset);
    }
    
    public void setReportName(String val) {
        // " Sales " is stored as "Sales"; null stays null, so the getter falls back to the
        // default.
        m_ReportName = val;
        if (m_ReportName != null){
            m_ReportName = m_ReportName.trim(); 
        }
    }
    
    public String getSectionName() {
        if (m_SectionName != null) {
            return m_SectionName;
        }
        return (String)getDefaultPropertyValue(m_IndexOffset + 1);
    }
    
    public void setSectionName(String val) {
        m_SectionName = val;
        if (m_SectionName != null){
            m_SectionName = m_SectionName.trim(); 
        }
    }
    
    public String getDataSourceName() {
        if (m_DataSourceName != null) {
            return m_DataSourceName;
        }
        return (String)getDefaultPropertyValue(m_IndexOffset + 2);
    }
    
    public void setDataSourceName(String val) {
        m_DataSourceName = val;
        if (m_DataSourceName != null){
            m_DataSourceName = m_DataSourceName.trim(); 
        }
    }
    
    public boolean isEnabled() {
        // The field starts FALSE and setEnabled(boolean) always stores a value, so the default
        // lookup runs only after a null was set through setEnabled(Boolean) or setPropertyValue.
        Boolean val = m_Enabled;
        if (val == null) {
            val = (Boolean)getDefaultPropertyValue(m_IndexOffset + 3);
        }
        return val;
    }
    
    public void setEnabled(boolean val) {
        m_Enabled = val;
    }

    public void setEnabled(Boolean val) {
        m_Enabled = val;
    }

    //---------------------------------------------------------
    
    public void getPropertyNames(Set<Name> names) {
        // Adds the four Name objects built in the static block.
        names.addAll(Arrays.asList(m_PropertyNames));
    }

    public int getPropertyCount() {
        // Offset plus four, so valid indices run from m_IndexOffset to m_IndexOffset+3.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public int getPropertyIndex(String name) {
        // Names are the full keys, for example "SectionInvocation.SectionName" maps to offset+1;
        // an unknown name throws rather than returning -1.
        int index = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (index <  0){
            throw new IllegalArgumentException(
                    "Name: " + name + " not found in " + this.getClass().getName());
        }
        return index + m_IndexOffset;
    }

    public Property getProperty(Name name) {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (index <  0){
            throw new IllegalArgumentException(
                    "Name: " + name.getName() + " not found in " + 
                    this.getClass().getName());
        }
        index += m_IndexOffset;
        // The returned Property is bound to this bean and the absolute index.
        return new Property(this, index);
    }
    
    public Name getPropertyName(int index) {
        // Subtracts the offset to get the table position; an index outside the range throws
        // ArrayIndexOutOfBoundsException.
        return m_PropertyNames[index - m_IndexOffset];
    }
    
    public PropertyType getPropertyType(int index) {
        return m_PropertyTypes[index - m_IndexOffset];
    }
    
    public void setPropertyValue(int index, Object value) {
        try {
            // Position 0–3 picks the field. A value of the wrong type fails its cast, and that
            // exception is caught below like the default branch's and rethrown as
            // IllegalArgumentException naming the position, the value and its class.
            switch (index - m_IndexOffset) {
            case 0 :
                m_ReportName = (String)value;
                if (m_ReportName != null) {
                    m_ReportName = m_ReportName.trim();
                }
                break;
            case 1 :
                m_SectionName = (String)value;
                if (m_SectionName != null) {
                    m_SectionName = m_SectionName.trim();
                }
                break;
            case 2 :
                m_DataSourceName = (String)value;
                if (m_DataSourceName != null) {
                    m_DataSourceName = m_DataSourceName.trim();
                }
                break;
            case 3 :
                m_Enabled = (Boolean)value;
                break;
            default:
                throw new IllegalArgumentException(
                        "No such property index: " + (index - m_IndexOffset) + " in " + this.getClass());
            }
        } catch (Exception exc) {
            throw new IllegalArgumentException("Error setting " + (index - m_IndexOffset) + " with " + value + "(" + 
                    (value == null ? null : value.getClass()) + ") : " + exc);
        }
    }
    
    public Object getPropertyValue(Name name) {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        // Unlike getProperty, an unknown name gives null instead of throwing.
        if (index <  0){
            return null;
        }
        return getPropertyValue(m_IndexOffset + index);
    }
    
    public Object getPropertyValue(int index) {
        // Local value first, then the default; an index out of range throws from
        // getLocalPropertyValue.
        Object val = getLocalPropertyValue(index);
        if (val == null) {
            val = getDefaultPropertyValue(index);
        }
        return val;
    }
    
    public boolean isLocalPropertyValue(int index) {
        return false;
    }
    
    public boolean isPropertyEditable(int index) {
        return true;
    }
    
    /**
     * Returns the raw field, null when unset; SectionInvocationSAXOut reads this so that only
     * explicitly set values are serialized.
     */
    protected Object getLocalPropertyValue(int index) {
        switch (index - m_IndexOffset) { 
        case 0 :
            return m_ReportName;
        case 1 :
            return m_SectionName;
        case 2 :
            return m_DataSourceName;
        case 3 :
            return m_Enabled;
        default:
            throw new IllegalArgumentException(
                    "No such property index " + index + " in " + this.getClass());
        }
    }
    
    /**
     * Protected so a subclass can override it; returns null for every index here.
     */
    protected Object getDefaultPropertyValue(int index) {
        return null;
    }
    
    public static int getIndexOffset(){
        return m_IndexOffset;
    }
    
    /**
     * Nothing in this class assigns it, so it stays 0 and property indices here are 0–3.
     */
    private static int           m_IndexOffset;
    private static Name[]        m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;
    
    /**
     * Array position is the property position and must stay aligned with m_PropertyTypeStrings and
     * the switch cases in setPropertyValue and getLocalPropertyValue.
     */
    private static String[] m_PropertyNameStrings = {
        "SectionInvocation.ReportName".intern(),
        "SectionInvocation.SectionName".intern(),
        "SectionInvocation.DataSourceName".intern(),
        "SectionInvocation.Enabled".intern(),
    };
    
    /**
     * One type name per entry of m_PropertyNameStrings, resolved by BeanUtil.getType.
     */
    private static String[] m_PropertyTypeStrings = {
        "String",
        "Choice.Section",
        "Choice.DataSource",
        "Boolean",
    };
    
    static {
        // Runs once at class load; m_Log is initialized earlier in text order, so logging works
        // here. A failure is logged rather than thrown, so the class still loads with possibly
        // null table entries.
        try {
            int count = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[count];
            m_PropertyTypes = new PropertyType[count];
            
            for (int i = 0; i < count; i++) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch(Throwable thr) {
            logError("Error in property initialization", thr);
        }
    }
    
    public SectionInvocation deepCopy() {
        // Always a plain SectionInvocation; listeners and the loaded flag are not carried over.
        SectionInvocation dup = new SectionInvocation();
        copyInto(dup);
        return dup;
    }
    
    protected void copyInto(SectionInvocation dup) {
        dup.m_ReportName = m_ReportName;
        dup.m_SectionName = m_SectionName;
        dup.m_DataSourceName = m_DataSourceName;
        dup.m_Enabled = m_Enabled;
        // A fresh list plus a deepCopy of each Parameter, so the copy shares no parameter objects
        // with the source; the immutable strings are shared.
        dup.m_Parameter = new ArrayList<Parameter>();
        for (Parameter param : m_Parameter) {
            dup.addParameter(param.deepCopy());
        }
    }
}
