/*
 * Describes where a report control gets its value: the type string picks which other fields
 * matter, such as a data source and field, an operation with running value and range, script or
 * literal text, or a URL. getDisplayNameValue builds a readable label from those fields, and
 * equals compares only the fields that belong to the type. The text body is built with addText as
 * character chunks arrive. deepCopy copies every field, shallowCopy copies the attribute fields
 * only, and copyAttrs writes the non-null attributes onto an XML element using the same attribute
 * names the SAX reader and writer use.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.function.FunctionFactory;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class ControlSource implements IBean
{
    /**
     * Set to true by loaded(); no method shown here reads it.
     */
    protected boolean m_IsLoaded;
    
    protected static void logError(String msg)
    {
        m_Log.error(msg);
    }
    
    protected static void logError(String msg, Throwable e)
    {
        m_Log.error(msg, e);
    }

    protected static void logInfo(String msg)
    {
        m_Log.info(msg);
    }
    
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ControlSource.class);
    
    /**
     * Returns false for every name, so no field of this class is reported as hidden.
     */
    public static boolean isHidden(String field)
    {
        return false;
    }

    public static final String FIELD = "Field";

    public static final String OPERATION = "Operation";

    public static final String SCRIPT = "Script";

    public static final String URL = "URL";

    public static final String LITERAL = "Literal";

    public static final String ALL = "All";

    public static final String GROUP = "Group";

    public static final String TEXT = "Text";

    public static final String IMAGE = "Image";

    public static final String GLINT = "Glint";

    /**
     * Only this constructor sets a type; the text constructor leaves m_Type null.
     */
    public ControlSource()
    {
        m_Type = FIELD;
    }

    /**
     * With m_Type null, getDisplayNameValue returns null, and equals falls through to its last
     * branch and returns false.
     */
    public ControlSource(String text)
    {
        this.setText(text);
    }

    public String toString()
    {
        return this.getText();
    }

    /**
     * An explicit display name that is neither null nor empty wins, then a label is chosen by
     * type. Example: for type Operation, operation "Sum", data source "Orders" and field "Amount",
     * the result is FunctionFactory.getI18N("Sum") followed by "(Orders:Amount)". For any type
     * outside the five handled here, such as "Image", the type string itself is returned.
     */
    public String getDisplayNameValue()
    {
        if (StringUtil.notEmpty(m_DisplayName))
        {
            return m_DisplayName;
        }
        if (FIELD.equals(m_Type))
        {
            return getFieldName();
        }
        else if (OPERATION.equals(m_Type))
        {
            return FunctionFactory.getI18N(m_Operation) + "(" + getFieldName() + ")";
        }
        else if (SCRIPT.equals(m_Type))
        {
            return getScriptName();
        }
        else if (URL.equals(m_Type))
        {
            return m_URL;
        }
        else if (LITERAL.equals(m_Type))
        {
            return m_Text;
        }
        return m_Type;
    }

    /**
     * Both objects must have the same type, and after that only the fields that type uses are
     * compared. For example, two URL sources with different m_Field values are still equal. A type
     * outside the five branches, including null, makes equals return false, even when an object is
     * compared with itself.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ControlSource))
            return false;

        ControlSource other = (ControlSource) obj;

        if (!equals(this.m_Type, other.m_Type))
            return false;

        if (FIELD.equals(this.m_Type))
        {

            if (!equals(this.m_DataSource, other.m_DataSource))
                return false;

            if (!equals(this.m_Field, other.m_Field))
                return false;

        }
        else if (OPERATION.equals(this.m_Type))
        {

            if (!equals(this.m_DataSource, other.m_DataSource))
                return false;

            if (!equals(this.m_Field, other.m_Field))
                return false;

            if (!equals(this.m_Operation, other.m_Operation))
                return false;

            // m_RunningValue is a primitive boolean, so it is compared with != rather than with
            // the null-aware helper.
            if (this.m_RunningValue != other.m_RunningValue)
                return false;

            if (!equals(this.m_Range, other.m_Range))
                return false;

        }
        else if (SCRIPT.equals(this.m_Type) || LITERAL.equals(this.m_Type))
        {

            // Script and Literal sources are compared on the same two fields, the operation and
            // the text body.
            if (!equals(this.m_Operation, other.m_Operation))
                return false;

            if (!equals(this.m_Text, other.m_Text))
                return false;

        }
        else if (URL.equals(this.m_Type))
        {

            if (!equals(this.m_URL, other.m_URL))
                return false;

            if (!equals(this.m_URLType, other.m_URLType))
                return false;

        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Example: data source "Orders" and field "Amount" give "Orders:Amount". A null or empty data
     * source gives just "Amount".
     */
    private String getFieldName()
    {
        if (StringUtil.notEmpty(m_DataSource))
        {
            return m_DataSource + ":" + m_Field;
        }
        else
        {
            return m_Field;
        }
    }

    /**
     * Removes one leading "=" and then one leading "//", in that order, and keeps the first line.
     * Example: "=// Total sales\r\nreturn x" becomes "// Total sales\r\nreturn x", then " Total
     * sales\r\nreturn x", and the first line trims to "Total sales". A text starting "//=" keeps
     * its "=".
     */
    private String getScriptName()
    {
        String firstLine = m_Text;
        if (firstLine.startsWith("="))
        {
            firstLine = firstLine.substring(1);
        }
        if (firstLine.startsWith("//"))
        {
            firstLine = firstLine.substring(2);
        }
        String[] lines = firstLine.split("\n");
        return lines[0].trim(); // get rid of \r
    }

    /**
     * Null-aware equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object obj1, Object obj2)
    {
        if (obj1 == null)
            return (obj2 == null);
        return obj1.equals(obj2);
    }

    /**
     * Expected to hold one of the type constants, because getDisplayNameValue and equals branch on
     * it.
     */
    protected String m_Type;

    public String getType()
    {
        return m_Type;
    }

    public void setType(String m_Type)
    {
        this.m_Type = m_Type;
    }

    protected String m_DataSource;

    public String getDataSource()
    {
        return m_DataSource;
    }

    public void setDataSource(String m_DataSource)
    {
        this.m_DataSource = m_DataSource;
    }

    protected String m_Field;

    public String getField()
    {
        return m_Field;
    }

    public void setField(String m_Field)
    {
        this.m_Field = m_Field;
    }

    /**
     * For Operation sources this is the function name passed to FunctionFactory.getI18N for the
     * label; for Script and Literal sources equals also compares it.
     */
    protected String m_Operation;

    public String getOperation()
    {
        return m_Operation;
    }

    public void setOperation(String m_Operation)
    {
        this.m_Operation = m_Operation;
    }

    protected boolean m_RunningValue;

    public boolean isRunningValue()
    {
        return m_RunningValue;
    }

    public void setRunningValue(boolean m_RunningValue)
    {
        this.m_RunningValue = m_RunningValue;
    }

    protected String m_Range;

    public String getRange()
    {
        return m_Range;
    }

    public void setRange(String m_Range)
    {
        this.m_Range = m_Range;
    }

    protected String m_URL;

    public String getURL()
    {
        return m_URL;
    }

    public void setURL(String m_URL)
    {
        this.m_URL = m_URL;
    }

    protected String m_URLType;

    public String getURLType()
    {
        return m_URLType;
    }

    public void setURLType(String m_URLType)
    {
        this.m_URLType = m_URLType;
    }

    protected String m_DisplayName;

    public String getDisplayName()
    {
        return m_DisplayName;
    }

    public void setDisplayName(String m_DisplayName)
    {
        this.m_DisplayName = m_DisplayName;
    }

    /**
     * Appends rather than replaces, so text that the parser delivers in several chunks ends up as
     * one string. The null branch is taken only after setText(null), because m_Text starts as "".
     */
    public void addText(String add)
    {
        if (m_Text == null)
        {
            m_Text = add;
        }
        else
        {
            m_Text += add;
        }
    }

    public void setText(String text)
    {
        m_Text = text;
    }

    public String getText()
    {
        return m_Text;
    }

    /**
     * Starts empty so that toString and getScriptName have a string to work on before any text
     * arrives.
     */
    protected String m_Text = "";

    /**
     * Always builds a plain ControlSource, whatever the runtime class of this object. Sharing
     * String references is enough here because strings are immutable.
     */
    public ControlSource deepCopy()
    {
        ControlSource out = new ControlSource();
        copyInto(out);
        return out;
    }

    /**
     * Copies all ten fields, including the text body.
     */
    protected void copyInto(ControlSource out)
    {
        out.m_Type = m_Type;
        out.m_DataSource = m_DataSource;
        out.m_Field = m_Field;
        out.m_Operation = m_Operation;
        out.m_RunningValue = m_RunningValue;
        out.m_Range = m_Range;
        out.m_URL = m_URL;
        out.m_URLType = m_URLType;
        out.m_DisplayName = m_DisplayName;
        out.m_Text = m_Text;
    }

    public String getTagName()
    {
        return "control-source";
    }

    public void loaded()
    {
        m_IsLoaded = true;
    }

    public void dispose()
    {
    }

    /**
     * Each field is written only when it is non-null, using the attribute names ControlSourceSAX
     * reads back. The text body is not written as an attribute.
     */
    public void copyAttrs(Element elem)
    {

        if (m_Type != null)
        {
            elem.setAttribute("type", m_Type);
        }

        if (m_DataSource != null)
        {
            elem.setAttribute("datasource", m_DataSource);
        }

        if (m_Field != null)
        {
            elem.setAttribute("field", m_Field);
        }

        if (m_Operation != null)
        {
            elem.setAttribute("operation", m_Operation);
        }

        // Written on every call, as "Yes" or "No", because the boolean has no absent state.
        elem.setAttribute("running-value", m_RunningValue ? "Yes" : "No");

        if (m_Range != null)
        {
            elem.setAttribute("range", m_Range);
        }

        if (m_URL != null)
        {
            elem.setAttribute("url", m_URL);
        }

        if (m_URLType != null)
        {
            elem.setAttribute("url-type", m_URLType);
        }

        if (m_DisplayName != null)
        {
            elem.setAttribute("display-name", m_DisplayName);
        }

    }

    /**
     * getClass().newInstance() keeps the runtime class of this object and needs an accessible
     * no-argument constructor; otherwise it throws the declared exceptions. The nine attribute
     * fields are copied, and the text body keeps whatever value the new instance was constructed
     * with.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        ControlSource klone = (ControlSource) getClass().newInstance();

        klone.m_Type = m_Type;
        klone.m_DataSource = m_DataSource;
        klone.m_Field = m_Field;
        klone.m_Operation = m_Operation;
        klone.m_RunningValue = m_RunningValue;
        klone.m_Range = m_Range;
        klone.m_URL = m_URL;
        klone.m_URLType = m_URLType;
        klone.m_DisplayName = m_DisplayName;

        return klone;
    }

}
