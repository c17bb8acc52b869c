package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * UI settings for a high-low chart. The X/Y axis accessors of IChartXYUi are aliases for the key
 * and value axes.
 */
public class HighLowUi extends AbstractUi
               implements IBean, IChartXYUi
{
    public static boolean isHidden(String name)
    {
        return false;
    }

    /**
     * The XML tag name for this class.
     */
    public String getTagName()
    {
        return "highlow-ui";
    }

    /**
     * Passes the loaded notification to the axes and value when present.
     */
    public void loaded()
    {
        super.loaded();

        if (m_KeyAxis != null)
          m_KeyAxis.loaded();
        if (m_ValueAxis != null)
          m_ValueAxis.loaded();
        if (m_Value != null)
          m_Value.loaded();
    }

    /**
     * Disposes each present child and nulls its field, so repeated calls are harmless.
     */
    public void dispose()
    {
        if (m_KeyAxis != null)
        {
            if (m_KeyAxis != null)
            {
                m_KeyAxis.dispose();
            }
            m_KeyAxis = null;
        }
        if (m_ValueAxis != null)
        {
            if (m_ValueAxis != null)
            {
                m_ValueAxis.dispose();
            }
            m_ValueAxis = null;
        }
        if (m_Value != null)
        {
            if (m_Value != null)
            {
                m_Value.dispose();
            }
            m_Value = null;
        }
    }

    /**
     * Copy the attributes in the given JDOM element into this object. This method does not
     * nest, it just copies the attributes directly in this element, not the sub-elements.
     *
     * @param attrsSource DOM element containing the attributes
     */
    public void copyAttrs(Element attrsSource)
    {
        super.copyAttrs(attrsSource);
    }

    /**
     * Make a copy of the bean. Used internally. Don't call this method, use deepCopy instead.
     *
     * @see com.alvator.sax.IBean#shallowCopy
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        return (HighLowUi)super.shallowCopy();
    }

    /**
     * Gives a new UI two separate axes and a value object. Without init, the getters return null
     * until something sets them.
     */
    public void init()
    {
        super.init();

        m_KeyAxis = new Axis();
        m_ValueAxis = new Axis();
        m_Value = new Value();
    }

    /**
     * Same field as getKeyAxis, so setting either the X axis or the key axis replaces both.
     */
    public Axis getXAxis()
    {
        return m_KeyAxis;
    }

    public void setXAxis(Axis axis)
    {
        m_KeyAxis = axis;
    }

    public Axis getYAxis()
    {
        return m_ValueAxis;
    }

    public void setYAxis(Axis axis)
    {
        m_ValueAxis = axis;
    }

    /**
     * Get the key axis. The axis is used to provide the keys, or the x-values, of the chart.
     *
     * @return key axis
     */
    public Axis getKeyAxis()
    {
        return m_KeyAxis;
    }

    public void setKeyAxis(Axis keyAxis)
    {
        m_KeyAxis = keyAxis;
    }

    /**
     * Get value axis. The axis is used to provide the values, or the y-values, of the chart.
     *
     * @return value axis
     */
    public Axis getValueAxis()
    {
        return m_ValueAxis;
    }

    public void setValueAxis(Axis valueAxis)
    {
        m_ValueAxis = valueAxis;
    }

    public Value getValue()
    {
        return m_Value;
    }

    public void setValue(Value value)
    {
        m_Value = value;
    }

    /**
     * The clone gets its own deep copies of the axes and value; null children stay null.
     */
    public HighLowUi deepCopy()
    {
        HighLowUi clone = new HighLowUi();

        copyInto(clone);

        return clone;
    }

    protected void copyInto(HighLowUi clone)
    {
        super.copyInto(clone);

        if (m_KeyAxis != null)
          clone.m_KeyAxis = m_KeyAxis.deepCopy();
        if (m_ValueAxis != null)
          clone.m_ValueAxis = m_ValueAxis.deepCopy();
        if (m_Value != null)
          clone.m_Value = m_Value.deepCopy();
    }

    protected Axis m_KeyAxis;
    protected Axis m_ValueAxis;
    protected Value m_Value;
}
