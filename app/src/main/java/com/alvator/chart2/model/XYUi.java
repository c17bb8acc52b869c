package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * UI settings for an XY chart.
 */
public class XYUi
    extends AbstractUi
    implements IBean, IChartXYUi
{
    /**
     * Axes and value are created by init(), but the positions stay null until they are set or read
     * from XML, so every use checks for null.
     */
    protected Axis m_XAxis;
    protected Axis m_YAxis;
    protected Value m_Value;
    protected Position m_PositivePosition;
    protected Position m_NegativePosition;
    protected boolean m_DomainGridlinesVisible;
    protected boolean m_RangeGridlinesVisible;

    /**
     * Retrieves hidden property status for element system attribute.
     * @param s Attribute name.
     * @return {@code true} if hidden.
     */
    public static boolean isHidden(String s)
    {
        return false;
    }

    /**
     * Retrieves tag name for element.
     * @return Tag name.
     */
    public String getTagName()
    {
        return "xy-ui";
    }

    /**
     * Invoked immediately after this class has been loaded from the XML.
     */
    public void loaded()
    {
        /*
         * Dig down into model recursively.
         */
        super.loaded();

        // Each child is optional in the XML, so only the children present are notified.
        if (m_XAxis != null)
        {
            m_XAxis.loaded();
        }

        if (m_YAxis != null)
        {
            m_YAxis.loaded();
        }

        if (m_Value != null)
        {
            m_Value.loaded();
        }

        if (m_PositivePosition != null)
        {
            m_PositivePosition.loaded();
        }

        if (m_NegativePosition != null)
        {
            m_NegativePosition.loaded();
        }
    }

    /**
     * Release child elements.
     */
    @Override
    public void dispose()
    {
        // Every child is disposed and then cleared, so a second call to dispose() does nothing.
        if (m_XAxis != null)
        {
            if (m_XAxis != null)
            {
                m_XAxis.dispose();
            }
            
            m_XAxis = null;
        }
            
        if (m_YAxis != null)
        {
            if (m_YAxis != null)
            {
                m_YAxis.dispose();
            }
            
            m_YAxis = null;
        }

        if (m_Value != null)
        {
            if (m_Value != null)
            {
                m_Value.dispose();
            }

            m_Value = null;
        }

        if (m_PositivePosition != null)
        {
            if (m_PositivePosition != null)
            {
                m_PositivePosition.dispose();
            }

            m_PositivePosition = null;
        }

        if (m_NegativePosition != null)
        {
            if (m_NegativePosition != null)
            {
                m_NegativePosition.dispose();
            }

            m_NegativePosition = null;
        }
    }

    @Override
    public void copyAttrs(Element e)
    {
        // Booleans are stored as "Yes"/"No"; XYUiSAX treats any value other than "Yes" as false.
        e.setAttribute("domain-gridlines-visible", m_DomainGridlinesVisible ? "Yes" : "No");
        e.setAttribute("range-gridlines-visible", m_RangeGridlinesVisible ? "Yes" : "No");
        super.copyAttrs(e);
    }

   /**
    * Only the two gridline flags are copied here; the axis, value and position objects are left to
    * the superclass, so the copy may share them with this object.
    */
   @Override
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        XYUi a = (XYUi)super.shallowCopy();
        a.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
        a.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
        return a;
    }

    /**
     * Constructor.
     */
    public XYUi()
    {
        super();
    }

    /**
     * Initialiser.
     */
    public void init()
    {
        // Both axes and the value get fresh defaults, while the positive and negative positions
        // stay null.
        super.init();
        m_XAxis = new Axis();
        m_YAxis = new Axis();
        m_Value = new Value();
    }

    /**
     * Retrieves X axis.
     * @return X axis.
     */
    public Axis getXAxis()
    {
        return m_XAxis;
    }

    /**
     * Sets X axis.
     * @param axis X axis.
     */
    public void setXAxis(Axis axis)
    {
        m_XAxis = axis;
    }

    /**
     * Retrieves Y axis.
     * @return Y axis.
     */
    public Axis getYAxis()
    {
        return m_YAxis;
    }

    /**
     * Sets Y axis.
     * @param axis Y axis.
     */
    public void setYAxis(Axis axis)
    {
        m_YAxis = axis;
    }

    /**
     * Retrieves value.
     * @return value.
     */
    public Value getValue()
    {
        return m_Value;
    }

    /**
     * Sets value.
     * @param value Value.
     */
    public void setValue(Value value)
    {
        m_Value = value;
    }

    /**
     * Retrieves positive settings.
     * @return Positive.
     */
    public Position getPositivePosition()
    {
        return m_PositivePosition;
    }

    /**
     * Sets positive settings.
     * @param positive Positive.
     */
    public void setPositivePosition(Position positive)
    {
        m_PositivePosition = positive;
    }

    /**
     * Retrieves negative settings.
     * @return Negative.
     */
    public Position getNegativePosition()
    {
        return m_NegativePosition;
    }

    /**
     * Sets negative settings.
     * @param negative Negative.
     */
    public void setNegativePosition(Position negative)
    {
        m_NegativePosition = negative;
    }

    /**
     * Exposes domain grid lines visibility.
     * @return {@code true} if grid lines are shown.
     */
    public boolean isDomainGridlinesVisible()
    {
        return m_DomainGridlinesVisible;
    }

    /**
     * Sets domain grid lines visibilty.
     * @param visible {@code true} if grid lines are to be shown.
     */
    public void setDomainGridlinesVisible(boolean visible)
    {
        m_DomainGridlinesVisible = visible;
    }

    /**
     * Exposes range grid lines visibility.
     * @return {@code true} if grid lines are shown.
     */
    public boolean isRangeGridlinesVisible()
    {
        return m_RangeGridlinesVisible;
    }

    /**
     * Sets range grid lines visibilty.
     * @param visible {@code true} if grid lines are to be shown.
     */
    public void setRangeGridlinesVisible(boolean visible)
    {
        m_RangeGridlinesVisible = visible;
    }

    /**
     * Deep copy.
     * @return XY UI.
     */
    public XYUi deepCopy()
    {
        /*
         * Prepare.
         */
        XYUi ui = new XYUi();

        /*
         * Copy in.
         */
        copyInto(ui);

        return ui;
    }

    /**
     * Deep copy into the given XY UI.
     * @param ui XY UI.
     */
    protected void copyInto(XYUi ui)
    {
        // Children are copied only when non-null; otherwise the target keeps whatever it already
        // holds.
        super.copyInto(ui);

        ui.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
        ui.m_RangeGridlinesVisible = m_RangeGridlinesVisible;

        if (m_XAxis != null)
        {
            ui.m_XAxis = m_XAxis.deepCopy();
        }

        if (m_YAxis != null)
        {
            ui.m_YAxis = m_YAxis.deepCopy();
        }

        if (m_Value != null)
        {
            ui.m_Value = m_Value.deepCopy();
        }

        if (m_PositivePosition != null)
        {
            ui.m_PositivePosition = m_PositivePosition.deepCopy();
        }

        if (m_NegativePosition != null)
        {
            ui.m_NegativePosition = m_NegativePosition.deepCopy();
        }
    }

}
