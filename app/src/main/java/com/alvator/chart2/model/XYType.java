/*
 * Describes an XY chart type made of three parts: a key source, a list of value sources and one XY
 * UI object. The UI object may be a plain XYUi or an XYFlexUi or XY3dUi. loaded and dispose are
 * passed on to each part that is present, and deepCopy clones each of them. The inversion and
 * key-order properties are fixed: their getters return false and their setters ignore the
 * argument.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class XYType extends ChartType
  implements IBean, ICategoryType
{
    /**
     * Returns false for every property name.
     */
    public static boolean isHidden (String propertyName)
    {
        return false;        
    }
    /**
     * Creates a type that is not attached to any chart. deepCopy and XYTypeSAX use this
     * constructor.
     */
    public XYType ()
    {
    }
    
    @Override
    public String getTagName ()
    {
        return "xy";
    } // getTagName
    
    @Override
    public void loaded ()
    {
        super.loaded ();
        // Each part is checked, since any of them can be null until set and is null after dispose.
        if (m_KeySource != null)
            m_KeySource.loaded ();
        if (m_ValueSource != null)
            m_ValueSource.loaded ();
        if (m_XYUi != null)
            m_XYUi.loaded ();
    } // loaded
    
    @Override
    public void dispose ()
    {
        // Each part is disposed and then set to null, so repeating dispose does nothing further.
        if (m_KeySource != null) {
            m_KeySource.dispose ();
            m_KeySource = null;
        } // if
        if (m_ValueSource != null) {
            m_ValueSource.dispose ();
            m_ValueSource = null;
        } // if
        if (m_XYUi != null) {
            m_XYUi.dispose ();
            m_XYUi = null;
        } // if
    } // dispose
    
    @Override
    public void copyAttrs (Element element)
    {
        super.copyAttrs (element);
    } // copyAttrs

    @Override
    public Object shallowCopy ()
      throws InstantiationException,
             IllegalAccessException
    {
       // No XY-specific state is handled here beyond what super.shallowCopy does.
       return (XYType)super.shallowCopy ();
    } // shallowCopy
    
    /**
     * Registers itself as the given chart's type during construction, so the chart already refers
     * to this object when the constructor returns. A null chart throws NullPointerException.
     */
    public XYType (Chart chart)
    {
        chart.setChartType (this);
    }
    
    /**
     * Always false, and setInverted discards its argument.
     */
    @Override
    public boolean isInverted ()
    {
        return false;
    }
    @Override
    public void setInverted (boolean inverted)
    {
    }
    
    /**
     * Always false, and setRetainKeyOrder discards its argument.
     */
    @Override
    public boolean isRetainKeyOrder()
    {
      return false;
    }
    @Override 
    public void setRetainKeyOrder (boolean retainKeyOrder)
    {
    }
    
    @Override
    public ControlSource getKeySource ()
    {
        return m_KeySource;
    }
    @Override
    public void setKeySource (ControlSource keySource)
    {
        m_KeySource = keySource;
    }
    
    @Override
    public ControlSourceList getValueSource ()
    {
        return m_ValueSource;
    }
    @Override
    public void setValueSource (ControlSourceList valueSource)
    {
        m_ValueSource = valueSource;
    }
    
    public XYUi getXYUi ()
    {
        return m_XYUi;
    }
    /**
     * Accepts any XYUi, including its flex and 3D subclasses. XYTypeSAX stores all three UI tags
     * through this setter.
     */
    public void setXYUi (XYUi xYUi)
    {
        m_XYUi = xYUi;
    }
    
    @Override
    public XYType deepCopy ()
    {
        // Uses the no-argument constructor, so the copy belongs to no chart until one is set.
        XYType copy =
          new XYType ();
        copyInto (copy);
        return copy;
    } // deepCopy
    
    protected void copyInto (XYType copy)
    {
        super.copyInto (copy);

        // Each present part is cloned rather than shared. A null part leaves the copy's field as
        // constructed.
        if (m_KeySource != null)
            copy.m_KeySource =
              m_KeySource.deepCopy ();
        if (m_ValueSource != null)
            copy.m_ValueSource =
              m_ValueSource.deepCopy ();
        if (m_XYUi != null)
            copy.m_XYUi =
              m_XYUi.deepCopy ();
    } // copyInto
    
    protected ControlSource m_KeySource;
    protected ControlSourceList m_ValueSource;
    protected XYUi m_XYUi;

} // XYType
