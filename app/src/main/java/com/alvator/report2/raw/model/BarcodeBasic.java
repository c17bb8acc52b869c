/*
 * Holds the common barcode settings (height, bar width, rotation angle, check digit and text
 * display), each in a nullable wrapper that copyAttrs skips when null. Subclasses such as
 * AztecCode add their own fields and extend shallowCopy, copyInto and copyAttrs by calling these
 * versions. loaded marks the object as fully read.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 *  Basic barcode attributes<br>
 *
 *  Contains setters and getters for basic barcode support. Provides methods to
 *  copy to an XML element and to deep copy.
 */
public class BarcodeBasic implements IBean
{
	
	// logging
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BarcodeBasic.class);

	/**
	 * These logging wrappers share one class-wide logger and are available to subclasses.
	 */
	protected static void logError(String message)
	{
		m_Log.error(message);
	}

	protected static void logError(String message, Throwable t)
	{
		m_Log.error(message, t);
	}

	protected static void logInfo(String message)
	{
		m_Log.info(message);
	}
	
    /**
     * Set once loading has finished
     */
    protected boolean     m_IsLoaded;

    /**
     * Barcode height
     * 
     */
    protected Integer     m_Height;

    /**
     * Bar width
     * 
     */
    protected Integer     m_BarWidth;

    /**
     * Rotation angle
     *
     */
    protected Double      m_BarcodeAngle;

    /**
     * Automatic check digit calculation
     * 
     */
    protected Boolean     m_CheckDigit;

    /**
     * Show the text within the barcode
     * 
     */
    protected Boolean     m_ShowText;

    /**
     * None of these barcode properties is hidden.
     */
    public static boolean isHidden(String method)
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getTagName()
    {
        return "type-barcode-basic";
    }

    /**
     * {@inheritDoc}
     */
    public void loaded()
    {
        // This only records that loading has finished; copies made by shallowCopy or copyInto do
        // not carry the flag.
        m_IsLoaded = true;
    }

    /**
     * {@inheritDoc}
     */
    public void dispose()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void copyAttrs(Element xmlElement)
    {
        // Writes only non-null settings, and the booleans become "Yes" or "No".
        if (m_Height != null)
        {
            xmlElement.setAttribute("height", m_Height.toString());
        }
        if (m_BarWidth != null)
        {
            xmlElement.setAttribute("bar-width", m_BarWidth.toString());
        }
        if (m_CheckDigit != null)
        {
            xmlElement.setAttribute("check-digit", m_CheckDigit.booleanValue() ? "Yes" : "No");
        }
        if (m_ShowText != null)
        {
            xmlElement.setAttribute("show-text", m_ShowText.booleanValue() ? "Yes" : "No");
        }
    }

    /**
     * Creates a new instance of the same class with the same attribute values
     * 
     * @return Equivalent barcode attributes
     * 
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        // Reflective creation keeps the runtime subclass, so an AztecCode copy stays an AztecCode;
        // this needs an accessible no-argument constructor. Subclasses then copy their own fields,
        // as AztecCode does with its layer count.
        BarcodeBasic e = (BarcodeBasic)getClass().newInstance();

        e.m_Height = m_Height;
        e.m_BarWidth = m_BarWidth;
        e.m_BarcodeAngle = m_BarcodeAngle;
        e.m_CheckDigit = m_CheckDigit;
        e.m_ShowText = m_ShowText;

        return e;
    }

    public Integer getHeight()
    {
        return m_Height;
    }

    public void setHeight(Integer h)
    {
        m_Height = h;
    }

    public Integer getBarWidth()
    {
        return m_BarWidth;
    }

    public void setBarWidth(Integer bw)
    {
        m_BarWidth = bw;
    }

    public Double getBarcodeAngle()
    {
        return m_BarcodeAngle;
    }

    public void setBarcodeAngle(Double rotationAngle)
    {
        m_BarcodeAngle = rotationAngle;
    }

    public Boolean isCheckDigit()
    {
        return m_CheckDigit;
    }

    public void setCheckDigit(Boolean cd)
    {
        m_CheckDigit = cd;
    }

    public Boolean isShowText()
    {
        return m_ShowText;
    }

    public void setShowText(Boolean st)
    {
        m_ShowText = st;
    }

    /**
     * {@inheritDoc}
     */
    public BarcodeBasic deepCopy()
    {
        // This always builds a plain BarcodeBasic, so subclasses override deepCopy to create their
        // own type and reuse copyInto.
        BarcodeBasic c = new BarcodeBasic();

        copyInto(c);

        return c;
    }

    /**
     * The fields are immutable wrappers, so sharing the references copies the values in full.
     * Subclass versions call this first and then copy their own fields.
     */
    protected void copyInto(final BarcodeBasic dup)
    {

        dup.m_Height = this.m_Height;
        dup.m_BarWidth = this.m_BarWidth;
        dup.m_BarcodeAngle = this.m_BarcodeAngle;
        dup.m_CheckDigit = this.m_CheckDigit;
        dup.m_ShowText = this.m_ShowText;
    }
}
