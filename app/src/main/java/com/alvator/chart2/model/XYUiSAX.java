/*
 * Parses an XY UI element from SAX events into an XYUi bean. The first start event that matches
 * the configured tag reads the gridline flags and the inherited attributes. A start event for an
 * axis, value or position child installs a child parser as m_Delegate, and the matching end event
 * copies that parser's result into the bean. Any other tag is passed to the base class.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

/**
 * SAX in for XY UI settings.
 */
public class XYUiSAX
    extends AbstractUiSAX
{
    protected XYUi m_XYUi;
    private String m_Tag;

    public XYUiSAX()
    {
        this("xy-ui");
    }

    /**
     * Constructor.
     * @param tag Tag.
     */
    public XYUiSAX(String tag)
    {
        m_Tag = tag;
        // Going through setXYUi also hands the bean to the base class, so inherited attributes and
        // children land on this same object.
        setXYUi(new XYUi());
    }

    public String getTag()
    {
        return m_Tag;
    }

    /**
     * Sets XY UI (for inheriting classes).
     * @param ui XY UI.
     */
    protected void setXYUi(XYUi ui)
    {
        m_XYUi = ui;
        setAbstractUi(m_XYUi);
    }

    public Object getObject()
    {
        return m_XYUi;
    }

    protected void doStart(String localName, Attributes atts)
    {
        // While the inherited flag is unset, a start event with this parser's tag is read as the
        // UI element itself. Once the flag is set, a repeated tag of that name falls through to
        // the child checks and then to the base class.
        if (!m_AttributesInitialized && localName.equals(m_Tag))
        {
            initAttributes(atts);
            return;
        }
        else if (localName.equals("x-axis"))
        {
            m_Delegate = new AxisSAX("x-axis");
        }
        else if (localName.equals("y-axis"))
        {
            m_Delegate = new AxisSAX("y-axis");
        }
        else if (localName.equals("value"))
        {
            m_Delegate = new ValueSAX("value");
        }
        else if (localName.equals("positive"))
        {
            m_Delegate = new PositionSAX("positive");
        }
        else if (localName.equals("negative"))
        {
            m_Delegate = new PositionSAX("negative");
        }
        else
        {
            super.doStart(localName, atts);
        }
    }

    protected void initAttributes(Attributes atts)
    {
        String domain = atts.getValue("domain-gridlines-visible");
        if (domain != null)
        {
            // Only the exact string "Yes" gives true, so "yes" or "true" both set false. An absent
            // attribute leaves the bean's current value.
            m_XYUi.setDomainGridlinesVisible("Yes".equals(domain));
        }
        String range = atts.getValue("range-gridlines-visible");
        if (range != null)
        {
            m_XYUi.setRangeGridlinesVisible("Yes".equals(range));
        }

        super.initAttributes(atts);
    }

    protected void doEnd(String localName)
    {
        // Relies on doStart having installed m_Delegate for the same tag name. The result is cast
        // to the type that parser builds, for example Axis for "x-axis".
        if (localName.equals("x-axis"))
        {
            m_XYUi.setXAxis((Axis)m_Delegate.getObject());
        }
        else if (localName.equals("y-axis"))
        {
            m_XYUi.setYAxis((Axis)m_Delegate.getObject());
        }
        else if (localName.equals("value"))
        {
            m_XYUi.setValue((Value)m_Delegate.getObject());
        }
        else if (localName.equals("positive"))
        {
            m_XYUi.setPositivePosition((Position)m_Delegate.getObject());
        }
        else if (localName.equals("negative"))
        {
            m_XYUi.setNegativePosition((Position)m_Delegate.getObject());
        }
        else
        {
            super.doEnd(localName);
        }
    }

}
