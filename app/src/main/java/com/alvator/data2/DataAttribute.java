/*
 * Builds typed data attributes from an XML element or from a "name.data" memento string. Both
 * factories dispatch on the attribute name to the matching subclass factory and return null after
 * logging a warning when the name is not recognised. The base class stores only the name and
 * supplies default rendering, memento and XML forms. Ordering uses getName, while equals, hashCode
 * and toString use getRenderableName.
 */
package com.alvator.data2;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.attributes.ColumnSecurity;
import com.alvator.data2.attributes.Comments;
import com.alvator.data2.attributes.Enumeration;
import com.alvator.data2.attributes.ForeignKey;
import com.alvator.data2.attributes.Format;
import com.alvator.data2.attributes.Internal;
import com.alvator.data2.attributes.JoinableId;
import com.alvator.data2.attributes.Nullable;
import com.alvator.data2.attributes.PrimaryKey;
import com.alvator.data2.attributes.Range;
import com.alvator.data2.attributes.RegExp;
import com.alvator.data2.attributes.RenderHints;
import com.alvator.data2.attributes.RowSecurity;
import com.alvator.jdom.Element;

import javax.swing.Icon;

public class DataAttribute implements Comparable<DataAttribute>
{

    //#########################################################################
    //  P U B L I C
    //#########################################################################

    /**
     * Create a DataAttribute of the appropriate type based on the specified
     * XML element.
     */
    public static DataAttribute newDataAttribute(Element element)
    {
        // A missing "name" attribute gives null, which matches no branch because the constants are
        // on the left of equals, so the result is a warning naming "null" and a null return.
        String name = element.getAttributeValue("name");
        if ("ColumnSecurity".equals(name)) {
            return ColumnSecurity.newColumnSecurity(element);
        } else if ("Comments".equals(name)) {
            return Comments.newComments(element);
        } else if ("Enumeration".equals(name)) {
            return Enumeration.newEnumeration(element);
        } else if ("ForeignKey".equals(name)) {
            return ForeignKey.newForeignKey(element);
        } else if ("Format".equals(name)) {
            return Format.newFormat(element);
        } else if ("Internal".equals(name)) {
            return Internal.newInternal(element);
        } else if ("Nullable".equals(name)) {
            return Nullable.newNullable(element);
        } else if ("JoinableId".equals(name)) {
            return JoinableId.newJoinable(element);
        } else if ("PrimaryKey".equals(name)) {
            return PrimaryKey.newPrimaryKey(element);
        } else if ("Range".equals(name)) {
            return Range.newRange(element);
        } else if ("RegExp".equals(name)) {
            return RegExp.newRegExp(element);
        } else if ("RenderHints".equals(name)) {
            return RenderHints.newRenderHints(element);
        } else if ("RowSecurity".equals(name)) {
            return RowSecurity.newRowSecurity(element);
        } else {
            m_Log.warn("Unknown DataAttribute: " + name);
        }
        return null;
    }

    /**
     * Create a DataAttribute of the appropriate type based on the specified
     * memento. Syntax is "name.data".
     */
    public static DataAttribute newDataAttribute(String memento)
    {
        // The memento must contain a '.'; without one indexOf returns -1 and substring throws.
        // Only the first dot splits, so "Format.a.b" gives name "Format" and data "a.b".
        int i = memento.indexOf('.');
        String name = memento.substring(0, i);
        String data = memento.substring(i + 1);
        if ("ColumnSecurity".equals(name)) {
            return ColumnSecurity.newColumnSecurity(data);
        } else if ("Comments".equals(name)) {
            return Comments.newComments(data);
        } else if ("Enumeration".equals(name)) {
            return Enumeration.newEnumeration(data);
        } else if ("ForeignKey".equals(name)) {
            return ForeignKey.newForeignKey(data);
        } else if ("Format".equals(name)) {
            return Format.newFormat(data);
        } else if ("Internal".equals(name)) {
            return Internal.newInternal(data);
        } else if ("Nullable".equals(name)) {
            return Nullable.newNullable(data);
        } else if ("JoinableId".equals(name)) {
            return JoinableId.newJoinable(data);
        } else if ("PrimaryKey".equals(name)) {
            return PrimaryKey.newPrimaryKey(data);
        } else if ("Range".equals(name)) {
            return Range.newRange(data);
        } else if ("RegExp".equals(name)) {
            return RegExp.newRegExp(data);
        } else if ("RenderHints".equals(name)) {
            return RenderHints.newRenderHints(data);
        } else if ("RowSecurity".equals(name)) {
            return RowSecurity.newRowSecurity(data);
        } else {
            m_Log.warn("Unknown DataAttribute memento: " + memento);
        }
        return null;
    }

    public DataAttribute(String name)
    {
        m_Name = name;
    }

    /**
     * Return an ID for the DataAttribute; both security attributes share one.
     */
    public String id()
    {
        // Any other name is returned unchanged, so "Format" gives "Format" and only the two
        // security names collapse together.
        if ("ColumnSecurity".equals(m_Name) || "RowSecurity".equals(m_Name)) {
            return "Security";
        } else {
            return m_Name;
        }
    }

    public String getName()
    {
        return m_Name;
    }

    public String getMemento()
    {
        // The base memento is the name plus a dot, e.g. "Comments.", which
        // newDataAttribute(String) splits back into name "Comments" and empty data.
        return m_Name + '.';
    }

    public String getRenderableName()
    {
        return m_Name;
    }

    public String getRenderableValue()
    {
        return "";
    }

    public Icon getRenderableIcon()
    {
        return null;
    }

    @Override
    public int compareTo(DataAttribute da)
    {
        // Compares by plain name, which gives DataAttributes its sort order.
        return getName().compareTo(da.getName());
    }

    public Element getElement()
    {
        // Writes only the "name" attribute, which is the value newDataAttribute(Element) reads to
        // pick the subclass.
        Element e = new Element("attribute", Data2Constants.NS_DATASOURCE);
        e.setAttribute("name", m_Name);
        return e;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof DataAttribute) {
            DataAttribute d = (DataAttribute)o;
            // Compares renderable names rather than classes, so two instances are equal whenever
            // they render with the same name; hashCode uses the same value so the two stay
            // consistent.
            return getRenderableName().equals(d.getRenderableName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return getRenderableName().hashCode();
    }

    @Override
    public String toString()
    {
        return getRenderableName();
    }

    //##########################################################################
    //  P R O T E C T E D 
    //##########################################################################

    protected final String m_Name;

    //##########################################################################
    //  P R I V A T E 
    //##########################################################################

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataAttribute.class);
}
