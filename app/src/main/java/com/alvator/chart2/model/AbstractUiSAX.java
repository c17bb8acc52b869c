/*
 * SAX reader for an AbstractUi. It reads the plot-background attribute and collects each nested
 * "param" element, parsed by a ParameterSAX, into the bean's parameter map.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.ParameterSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class AbstractUiSAX extends BasicSAXDelegate
{
    private String m_Tag;
    protected AbstractUi m_AbstractUi;

    protected void setAbstractUi(AbstractUi abstractUi)
    {
        m_AbstractUi = abstractUi;
    }

    public Object getObject()
    {
        return m_AbstractUi;
    }

    /**
     * Each "param" start tag gets a fresh ParameterSAX delegate, whose finished object doEnd then
     * reads.
     */
    protected void doStart(String aName, Attributes aAttrs)
    {
        // m_Tag is never set, so the first branch does not run; each subclass matches its own tag
        // and its initAttributes calls this one through super.
        if (!m_AttributesInitialized && aName.equals(m_Tag))
            initAttributes(aAttrs);
        else if (aName.equals("param"))
            m_Delegate = new ParameterSAX("param");
        else
        super.doStart(aName, aAttrs);
    }

    protected void initAttributes(Attributes aAttrs)
    {
        // An absent plot-background attribute sets the background to null.
        m_AbstractUi.setPlotBackground(aAttrs.getValue("plot-background"));
        super.initAttributes(aAttrs);
    }

    protected void doEnd(String aName)
    {
        // When a "param" element ends, the delegate's parsed Parameter is added under its own key.
        // A repeated key keeps the last one.
        if (aName.equals("param"))
        {
            Parameter e = (Parameter)m_Delegate.getObject();
            m_AbstractUi.addParameter(e);
        }
        else
            super.doEnd(aName);
    }
}
