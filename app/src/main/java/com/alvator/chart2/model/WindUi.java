/*
 * Holds the settings of a wind chart's UI element: a domain and a range gridline flag plus an
 * owned value-axis and value child, on top of what AbstractUi carries. init sets defaults; loaded
 * and dispose are passed on to the two children, and copyAttrs writes the flags to a DOM element.
 * shallowCopy carries only the flags over, while deepCopy also clones both children.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class WindUi extends AbstractUi
  implements IBean
{
   
    /**
     * Returns false for every property name.
     */
    public static boolean isHidden (String propertyName)
    {
        return false;        
    }
    
    @Override
    public String getTagName ()
    {
        return "wind-ui";
    } // getTagName
    
    @Override
    public void loaded ()
    {
        super.loaded ();
        // Each child may be null, for example after dispose, so it is checked before being told
        // loading has finished.
        if (m_ValueAxis != null)
            m_ValueAxis.loaded ();
        if (m_Value != null)
            m_Value.loaded ();
    } // loaded
    
    @Override
    public void dispose ()
    {
        // Each child is disposed and then set to null, so a second dispose call finds nothing left
        // to do.
        if (m_ValueAxis != null) {
            m_ValueAxis.dispose ();
            m_ValueAxis = null;
        } // if
        if (m_Value != null) {
            m_Value.dispose ();
            m_Value = null;
        } // if
    } // dispose
    
    @Override
    public void copyAttrs (Element element)
    {
        // The flags are written as "Yes" or "No", the same strings WindUiSAX matches when reading
        // them back.
        element.setAttribute ("domain-gridlines-visible",
                              (m_DomainGridlinesVisible) ? "Yes" : "No");
        element.setAttribute ("range-gridlines-visible",
                              (m_RangeGridlinesVisible) ? "Yes" : "No");
        super.copyAttrs (element);
    } // copyAttrs

    @Override
    public Object shallowCopy ()
      throws InstantiationException,
             IllegalAccessException
    {
       WindUi copy =
         (WindUi)super.shallowCopy ();
       
       // Only the two flags are copied in this method.
       copy.m_DomainGridlinesVisible =
         m_DomainGridlinesVisible;
       copy.m_RangeGridlinesVisible =
         m_RangeGridlinesVisible;

       return copy;
    } // shallowCopy
    
    @Override
    public void init ()
    {
        super.init ();
        // A freshly set-up UI gets its own new axis and value and shows both kinds of gridline.
        m_ValueAxis = new Axis ();
        m_Value = new Value ();
        m_RangeGridlinesVisible = true;
        m_DomainGridlinesVisible = true;
    } // init
    
    public Axis getValueAxis ()
    {
        return m_ValueAxis;
    }
    public void setValueAxis (Axis valueAxis)
    {
        m_ValueAxis = valueAxis;
    }
    
    public Value getValue ()
    {
        return m_Value;
    }
    public void setValue (Value value)
    {
        m_Value = value;
    }
    
    public boolean isDomainGridlinesVisible ()
    {
        return m_DomainGridlinesVisible;
    }
    public void setDomainGridlinesVisible (boolean domainGridlinesVisible)
    {
        m_DomainGridlinesVisible = domainGridlinesVisible;
    }
    
    public boolean isRangeGridlinesVisible ()
    {
        return m_RangeGridlinesVisible;
    }
    public void setRangeGridlinesVisible (boolean rangeGridlinesVisible)
    {
        m_RangeGridlinesVisible = rangeGridlinesVisible;
    }
    
    @Override
    public WindUi deepCopy ()
    {
        // The copy is built with the no-argument constructor and then filled in by copyInto.
        WindUi copy =
          new WindUi ();
        copyInto (copy);
        return copy;
    } // deepCopy
    
    protected void copyInto (WindUi copy)
    {
        super.copyInto (copy);
        
        copy.m_DomainGridlinesVisible =
          m_DomainGridlinesVisible;
        copy.m_RangeGridlinesVisible =
          m_RangeGridlinesVisible;

        // Children are cloned rather than shared, so editing the copy's axis or value leaves this
        // object unchanged. A null child leaves the copy's field as the constructor set it.
        if (m_ValueAxis != null)
            copy.m_ValueAxis =
              m_ValueAxis.deepCopy ();
        if (m_Value != null)
            copy.m_Value =
              m_Value.deepCopy ();
    } // copyInto
    
    protected Axis m_ValueAxis;
    protected Value m_Value;
    protected boolean m_DomainGridlinesVisible;
    protected boolean m_RangeGridlinesVisible;

} // WindUi
