/*
 * Reads an Aztec barcode element from SAX events into an AztecCode. The constructor creates the
 * object and registers it with the basic barcode reader, the opening tag's attributes supply the
 * layer count and the basic barcode settings, and getObject returns the filled object.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class AztecCodeSAX extends BarcodeBasicSAX
{
    /**
     * The Aztec code being read
     */
    protected AztecCode m_AztecCode;

    /**
     * The xml tag
     */
    private String m_Tag;

    /**
     * Constructor
     */
    public AztecCodeSAX()
    {
        this("type-barcode-aztec");
    }

    /**
     * Constructor
     */
    public AztecCodeSAX(String tag)
    {
        m_Tag = tag;
        setAztecCode(new AztecCode());
    }

    public String getTag()
    {
        return m_Tag;
    }

    /**
     * Registers the same object with the superclass, so the basic attributes that the superclass
     * parses are stored on this AztecCode.
     */
    protected void setAztecCode(AztecCode aztecCode)
    {
        m_AztecCode = aztecCode;
        setBarcodeBasic(aztecCode);
    }

    /**
     * Returns the parsed Aztec code
     */
    public Object getObject()
    {
        return m_AztecCode;
    }

    /**
     * Only an opening tag matching m_Tag, seen while m_AttributesInitialized is false, is handled
     * here; every other event goes to the superclass.
     */
    protected void doStart(String localname, Attributes attributes)
    {
        // Initialization logic
        if( !m_AttributesInitialized && localname.equals(m_Tag) )
        {
            initAttributes(attributes);
            return;
        }

        super.doStart(localname, attributes);
    }

    protected void initAttributes(Attributes attributes)
    {
        String s;

        s = attributes.getValue("layers");
        if( s != null )
        {
            // A non-numeric value makes Integer.valueOf throw a NumberFormatException.
            m_AztecCode.setLayers(Integer.valueOf(s));
        }

        super.initAttributes(attributes);
    }

    /**
     * XML trailing logic
     */
    protected void doEnd(String s)
    {
        super.doEnd(s);
    }
}
