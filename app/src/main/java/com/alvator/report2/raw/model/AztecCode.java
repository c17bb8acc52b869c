package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 *  Aztec 2D code attributes<br>
 *
 *  Contains setters and getters for specific Aztec 2D code support. Provides
 *  methods to copy to an XML element and to deep copy.
 */
public class AztecCode extends BarcodeBasic implements IBean
{
    /**
     * Number of layers, 0 for default
     *
     */
    protected Integer m_Layers = new Integer(0);

    /**
     * {@inheritDoc}
     */
    public String getTagName()
    {
        // The XML tag for Aztec attributes. It must match AztecCodeSAX and AztecCodeSAXOut.
        return "type-barcode-aztec";
    }

    /*
     * {@inheritDoc}
     */
    public void loaded()
    {
        super.loaded();
    }

    public void dispose()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void copyAttrs(Element xmlElement)
    {
        // A null layer count is left off the element. Subclass attributes are written before the
        // base ones.
        if (m_Layers != null)
        {
            xmlElement.setAttribute("layers", m_Layers.toString());
        }

        super.copyAttrs(xmlElement);
    }

    /**
     * Relies on super.shallowCopy creating the runtime class, so the cast to AztecCode holds.
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        AztecCode e = (AztecCode)super.shallowCopy();

        e.m_Layers = m_Layers;

        return e;
    }

    public Integer getLayers()
    {
        return m_Layers;
    }

    public void setLayers(Integer layers)
    {
        m_Layers = layers;
    }

    /**
     * {@inheritDoc}
     */
    public AztecCode deepCopy()
    {
        // Overrides the base deepCopy so the copy stays an AztecCode and keeps the layer count.
        AztecCode aztecCode = new AztecCode();

        copyInto(aztecCode);

        return aztecCode;
    }

    protected void copyInto(final AztecCode dup)
    {
        super.copyInto(dup);

        // The Integer is shared, which is sufficient because Integer is immutable.
        dup.m_Layers = m_Layers;
    }

    public static boolean isHidden(String method)
    {
        return false;
    }
}
