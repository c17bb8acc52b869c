/*
 * Extends the XY chart UI with a line form and an interpolate-values flag. The form is a plain
 * string that starts at SEGMENT; the six named forms are also collected in FORMS. copyAttrs writes
 * both settings to a DOM element, and both copy paths carry them over in addition to what XYUi
 * copies.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class XYFlexUi extends XYUi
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
        return "xy-flex-ui";
    } // getTagName
    
    @Override
    public void loaded ()
    {
        super.loaded ();
    } // loaded
    
    @Override
    public void dispose ()
    {
    } // dispose
    
    @Override
    public void copyAttrs (Element element)
    {
        // The flag is written as "Yes" or "No". When the form is null, the form attribute is left
        // out entirely.
        element.setAttribute ("interpolate-values",
                              (m_InterpolateValues) ? "Yes" : "No");
        if (m_Form != null)
            element.setAttribute ("form", m_Form);
        super.copyAttrs (element);
    } // copyAttrs

    @Override
    public Object shallowCopy ()
      throws InstantiationException,
             IllegalAccessException
    {
       XYFlexUi copy =
         (XYFlexUi)super.shallowCopy ();
       
       // Strings cannot change, so sharing the form reference still keeps the two objects
       // independent.
       copy.m_InterpolateValues =
         m_InterpolateValues;
       copy.m_Form =
         m_Form;

       return copy;
    } // shallowCopy
    
    public boolean isInterpolateValues ()
    {
        return m_InterpolateValues;
    }
    public void setInterpolateValues (boolean interpolateValues)
    {
        m_InterpolateValues = interpolateValues;
    }
    
    public String getForm ()
    {
        return m_Form;
    }
    public void setForm (String form)
    {
        m_Form = form;
    }
    
    @Override
    public XYFlexUi deepCopy ()
    {
        // Built with the no-argument constructor, then filled by copyInto. That method copies
        // XYUi's state first and then the flag and the form.
        XYFlexUi copy =
          new XYFlexUi ();
        copyInto (copy);
        return copy;
    } // deepCopy
    
    protected void copyInto (XYFlexUi copy)
    {
        super.copyInto (copy);
        
        copy.m_InterpolateValues =
          m_InterpolateValues;
        copy.m_Form =
          m_Form;
    } // copyInto
    
    protected boolean m_InterpolateValues;
    /**
     * Starts at SEGMENT, so a new XYFlexUi keeps that form until setForm is called.
     */
    protected String m_Form = SEGMENT;
    public static final String SEGMENT =
      "segment";
    public static final String STEP =
      "step";
    public static final String REVERSE_STEP =
      "reverseStep";
    public static final String VERTICAL =
      "vertical";
    public static final String HORIZONTAL =
      "horizontal";
    public static final String CURVE =
      "curve";
    /**
     * Lists the six form constants in a fixed order, from SEGMENT first to CURVE last.
     */
    public static final String[] FORMS =
      new String [] {SEGMENT, STEP, REVERSE_STEP,
                     VERTICAL, HORIZONTAL, CURVE};

} // XYFlexUi
