/*
 * Holds one sub-report element of a report model: the name of the report and section it calls, a
 * data source name, a keep-together flag, and an ordered list of Parameter children. Its four
 * scalar settings are also exposed as indexed bean properties numbered right after the base
 * element's properties. Reading a setting returns the locally set value, or else a value resolved
 * through styles. A null local value means "not set" everywhere in the class. SubReportSAX fills
 * an instance from XML and SubReportSAXOut writes it back, using the same attribute names and the
 * same "Yes"/"No" form as copyAttrs.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubReport extends RawElement implements IBean, PropertyImplementor, ISectionInvocation, ISplittableElement
{
    /**
     * Ignores the name and returns false for every property name.
     */
    public static boolean isHidden(String name)
    {
        return false;
    }

    public String getTagName()
    {
        return "sub-report";
    }

    /**
     * Runs the base element's load step first, then forwards the notification to each parameter in
     * list order.
     */
    public void loaded()
    {
        super.loaded();

        for (IBean bean : m_Parameter)
        {
            bean.loaded();
        }
    }

    /**
     * Disposes each parameter and then drops the list, so any parameter method called afterwards
     * finds a null list.
     */
    public void dispose()
    {
        if (m_Parameter != null)
        {
            for (IBean bean : m_Parameter)
            {
                bean.dispose();
            }
        }

        m_Parameter = null;
    }

    /**
     * Writes only values that were set explicitly, so defaults coming from styles never become
     * attributes; keep-together is written as "Yes" or "No", the form SubReportSAX reads back. The
     * base element's attributes follow.
     */
    public void copyAttrs(Element element)
    {
        if (m_ReportName != null)
        {
            element.setAttribute("report", m_ReportName);
        }

        if (m_SectionName != null)
        {
            element.setAttribute("section", m_SectionName);
        }

        if (m_DataSourceName != null)
        {
            element.setAttribute("data-source", m_DataSourceName);
        }

        if (m_KeepTogether != null)
        {
            element.setAttribute("keep-together", m_KeepTogether.booleanValue() ? "Yes" : "No");
        }

        super.copyAttrs(element);
    }

    /**
     * Narrows the base copy to SubReport but still returns it as Object; the parameter list is not
     * copied here, unlike deepCopy.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        return (SubReport) super.shallowCopy();
    }

    public void addParameter(Parameter parameter)
    {
        m_Parameter.add(parameter);
    }

    public void addParameter(int index, Parameter parameter)
    {
        m_Parameter.add(index, parameter);
    }

    public void addAllParameters(Collection<Parameter> parameters)
    {
        m_Parameter.addAll(parameters);
    }

    public int indexOfParameter(Parameter parameter)
    {
        return m_Parameter.indexOf(parameter);
    }

    public void removeParameter(Parameter parameter)
    {
        m_Parameter.remove(parameter);
    }

    public void removeAllParameters(Collection parameters)
    {
        m_Parameter.removeAll(parameters);
    }

    public void removeAllParameters()
    {
        m_Parameter.clear();
    }

    public Parameter getParameter(int index)
    {
        return m_Parameter.get(index);
    }

    public int getParameterCount()
    {
        return m_Parameter.size();
    }

    public Iterator<Parameter> getParameterIterator()
    {
        return m_Parameter.iterator();
    }

    /**
     * Returns the live internal list, so changes made by the caller change this element's
     * parameters directly.
     */
    public List<Parameter> getParameterList()
    {
        return m_Parameter;
    }

    /**
     * Stores the given list itself without copying it, so the caller and this element share one
     * list afterwards.
     */
    public void setParameterList(List<Parameter> parameters)
    {
        m_Parameter = parameters;
    }

    /**
     * Ordered parameter children, in the order the parser appended them and the writer emits them.
     */
    protected List<Parameter> m_Parameter = new ArrayList<>();
    /**
     * Locally set values of the four own properties; each stays null until set, which the getters
     * treat as "use the resolved default".
     */
    protected String m_ReportName;
    protected String m_SectionName;
    protected String m_DataSourceName;
    protected Boolean m_KeepTogether;

    /**
     * Replaces every unset property, the base element's as well as its own, with its currently
     * resolved default. After this call, later changes to styles or to a parent no longer affect
     * this element's values.
     */
    public void cacheProperties()
    {
        int i = getPropertyCount();

        for (int j = 0; j < i; ++j)
        {
            if (getLocalPropertyValue(j) != null)
            {
                continue;
            }

            setPropertyValue(j, getDefaultPropertyValue(j));
        }
    }

    public String getReportName()
    {
        // Adding 1 and subtracting 1 gives the property at local position 0 (report name); the
        // other getters use 2, 3 and 4 in the same way for positions 1 to 3.
        return ((m_ReportName != null) ? m_ReportName : (String) getDefaultPropertyValue(m_IndexOffset + 1 - 1));
    }

    /**
     * Stored trimmed, so " Main " becomes "Main"; null is kept as null and means unset.
     */
    public void setReportName(String reportName)
    {
        m_ReportName = reportName;

        if (m_ReportName != null)
        {
            m_ReportName = m_ReportName.trim();
        }
    }

    public String getSectionName()
    {
        return ((m_SectionName != null) ? m_SectionName : (String) getDefaultPropertyValue(m_IndexOffset + 2 - 1));
    }

    public void setSectionName(String sectionName)
    {
        m_SectionName = sectionName;

        if (m_SectionName != null)
        {
            m_SectionName = m_SectionName.trim();
        }
    }

    public String getDataSourceName()
    {
        return ((m_DataSourceName != null) ? m_DataSourceName : (String) getDefaultPropertyValue(m_IndexOffset + 3 - 1));
    }

    public void setDataSourceName(String dataSourceName)
    {
        m_DataSourceName = dataSourceName;

        if (m_DataSourceName != null)
        {
            m_DataSourceName = m_DataSourceName.trim();
        }
    }

    /**
     * Uses the local flag if one is set, otherwise the resolved default, which this method relies
     * on being a non-null Boolean.
     */
    public boolean isKeepTogether()
    {
        Boolean keepTogether = m_KeepTogether;

        if (keepTogether == null)
        {
            keepTogether = (Boolean) getDefaultPropertyValue(m_IndexOffset + 4 - 1);
        }

        return keepTogether.booleanValue();
    }

    public void setKeepTogether(boolean keepTogether)
    {
        m_KeepTogether = keepTogether;
    }

    public void setKeepTogether(Boolean keepTogether)
    {
        m_KeepTogether = keepTogether;
    }

    /**
     * Adds this class's four names first, then the base element's names, to the caller's set.
     */
    public void getPropertyNames(Set<Name> names)
    {
        names.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(names);
    }

    /**
     * Local properties follow the inherited ones: if the base count were 10, indices 10 to 13
     * would be report, section, data source and keep-together, and this method would return 14.
     */
    public int getPropertyCount()
    {
        return (m_IndexOffset + m_PropertyNameStrings.length);
    }

    public static int getStaticPropertyCount()
    {
        return (m_IndexOffset + m_PropertyNameStrings.length);
    }

    /**
     * Looks the name up among the four local names first; a name that is not found there is passed
     * to the base class.
     */
    public int getPropertyIndex(String propertyName)
    {
        int i = BeanUtil.indexOf(propertyName, m_PropertyNameStrings);

        if (i < 0)
        {
            return super.getPropertyIndex(propertyName);
        }

        return (m_IndexOffset + i);
    }

    public Property getProperty(Name name)
    {
        int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);

        if (i < 0)
        {
            return super.getProperty(name);
        }

        int j = m_IndexOffset + i;
        // Builds a new Property wrapper bound to this element and its absolute index on every
        // call.
        return new Property(this, j);
    }

    /**
     * Indices below the offset belong to the base class; higher indices are mapped to a local
     * position, and anything past the last local position fails on the array access.
     */
    public Name getPropertyName(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getPropertyName(index);
        }

        return m_PropertyNames[(index - m_IndexOffset)];
    }

    public PropertyType getPropertyType(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getPropertyType(index);
        }

        return m_PropertyTypes[(index - m_IndexOffset)];
    }

    /**
     * Applies the same trimming as the named setters. A wrong value type or an unknown index ends
     * in an IllegalArgumentException whose message gives the index relative to the offset, along
     * with the value and its class.
     */
    public void setPropertyValue(int index, Object value)
    {
        if (index < m_IndexOffset)
        {
            super.setPropertyValue(index, value);
        }
        else
        {
            try
            {
                // The index is relative to the offset from here on, so the messages below report
                // local positions 0 to 3.
                index -= m_IndexOffset;
                
                switch (index)
                {
                    case 0:
                        m_ReportName = (String) value;
                        if (m_ReportName != null) m_ReportName = m_ReportName.trim();
                        return;
                    case 1:
                        m_SectionName = (String) value;
                        if (m_SectionName != null) m_SectionName = m_SectionName.trim();
                        return;
                    case 2:
                        m_DataSourceName = (String) value;
                        if (m_DataSourceName != null) m_DataSourceName = m_DataSourceName.trim();
                        return;
                    case 3:
                        m_KeepTogether = (Boolean) value;
                        return;
                }

                throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
            }
        }
    }

    public Object getPropertyValue(Name name)
    {
        int i = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);

        if (i < 0)
        {
            return super.getPropertyValue(name);
        }

        return getPropertyValue(m_IndexOffset + i);
    }

    /**
     * A value counts as local only when it is non-null, so explicitly setting null is the same as
     * leaving the property unset.
     */
    public boolean isLocalPropertyValue(int index)
    {
        return (getLocalPropertyValue(index) != null);
    }

    protected Object getLocalPropertyValue(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getLocalPropertyValue(index);
        }

        switch (index - m_IndexOffset)
        {
            case 0:
                return m_ReportName;
            case 1:
                return m_SectionName;
            case 2:
                return m_DataSourceName;
            case 3:
                return m_KeepTogether;
        }

        throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
    }

    /**
     * Resolves an unset value in this order: the element's own style, then the parent's value if
     * the property name is marked as inherited, then the style named by getDefaultStyle from the
     * resource provider, and finally the global default style. The first non-null value found is
     * returned.
     */
    protected Object getDefaultPropertyValue(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getDefaultPropertyValue(index);
        }

        Object value = null;
        Name name = m_PropertyNames[(index - m_IndexOffset)];

        if (m_Style != null)
        {
            value = m_Style.getValue(name);
        }

        if ((value == null) && (StyleManager.isInherited(name)))
        {
            IStyledElement parent = getParentStyledElement();

            if (parent != null)
            {
                value = parent.getPropertyValue(name);
            }
        }

        if (value == null)
        {
            IResourceProvider resourceProvider = getResourceProvider();

            if (resourceProvider != null)
            {
                IStyle style = resourceProvider.getStyle(getDefaultStyle());

                if (style != null)
                {
                    value = style.getValue(name);
                }
            }
        }

        if (value == null)
        {
            value = DefaultStyle.current().getValue(name);
        }

        return value;
    }

    /**
     * Fixed order of the local properties; the switch statements and the writer's offsets all
     * depend on it, and each type at the same position in the next array goes with that name.
     */
    private static String[] m_PropertyNameStrings = { "SubReport.ReportName".intern(), "SubReport.SectionName".intern(), "SubReport.DataSourceName".intern(), "Common.KeepTogether".intern() };
    private static String[] m_PropertyTypeStrings = { "Wizard", "Wizard", "Wizard", "Boolean" };
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    /**
     * Computes the offset from the base class's static count and resolves the names and types once
     * per class load; an error is only logged, leaving the arrays unset.
     */
    static
    {
        try
        {
            m_IndexOffset = RawElement.getStaticPropertyCount();
            int i = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[i];
            m_PropertyTypes = new PropertyType[i];

            for (int j = 0; j < i; ++j)
            {
                m_PropertyNames[j] = BeanUtil.getName(m_PropertyNameStrings[j]);
                m_PropertyTypes[j] = BeanUtil.getType(m_PropertyTypeStrings[j]);
            }
        }
        catch (Throwable t)
        {
            SubReport.logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset()
    {
        return m_IndexOffset;
    }

    @Override
    public SubReport deepCopy()
    {
        SubReport ret = new SubReport();
        copyInto(ret);
        return ret;
    }

    /**
     * The string and Boolean values are shared with the copy, since neither can be changed in
     * place. Each parameter is deep-copied into a new list, so editing the copy's parameters
     * leaves this element's parameters unchanged.
     */
    protected void copyInto(SubReport copy)
    {
        super.copyInto(copy);
        
        copy.m_ReportName = m_ReportName;
        copy.m_SectionName = m_SectionName;
        copy.m_DataSourceName = m_DataSourceName;
        copy.m_KeepTogether = m_KeepTogether;
        
        copy.m_Parameter = new ArrayList<Parameter>();
        for (Parameter p : m_Parameter)
        {
            copy.addParameter(p.deepCopy());
        }
    }
}
