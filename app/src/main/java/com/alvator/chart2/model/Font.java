/*
 * Holds a chart font's family, weight, style, colour and size, with the size kept in twentieths of
 * a point, and converts it to and from java.awt.Font. FontSAX fills an instance from an element's
 * attributes, FontSAXOut writes it back, and copyAttrs writes the same attribute names onto an
 * Element. loaded() finishes loading: it sets the loaded flag and scales small sizes up to
 * twentieths, so a size read as 12 becomes 240. getAWTFont divides by 20 again, and shallowCopy,
 * deepCopy and copyInto duplicate the five font fields.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Specifies font properties.
 */
public class Font implements IBean
{

    // ---- Properties -----------------------------------------------
    public  static boolean isHidden(String name) {
        // No property name is hidden; every name, null included, gives false.
        return false;
    }


    // ---- IBean Implementation -------------------------------------
    public Font() {
    }

    public String getTagName() {
        return "font";
    }

    public void loaded() {
        // Any stored size below 60 is taken as points: 0 stays 0, 59 becomes 1180, while 60 and
        // above are kept as twentieths, so 240 (12 pt) is left alone. Calling this twice on a
        // small value scales it twice, as 2 becomes 40 and then 800.
        m_IsLoaded = true;

        // small sizes are taken as points and converted to twentieths of a point
        if (m_FontSize < 60)
            m_FontSize *= 20;
    }

    public void dispose() {
    }

    public void copyAttrs(Element roe) {
        // Only the non-null string properties are written, so an unset family, weight, style or
        // colour leaves no attribute; font-size is always written, in twentieths, even when it is
        // 0.
        if (m_FontFamily != null)
            roe.setAttribute("font-family", m_FontFamily);
        if (m_FontWeight != null)
            roe.setAttribute("font-weight", m_FontWeight);
        if (m_FontStyle != null)
            roe.setAttribute("font-style", m_FontStyle);
        if (m_FontColor != null)
            roe.setAttribute("font-color", m_FontColor);
        roe.setAttribute("font-size", Integer.toString(m_FontSize));
    }

    /**
     * Shallow copies a Font.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        // newInstance uses the runtime class's no-argument constructor, so a subclass copy keeps
        // its type; only the five font fields are copied, and m_IsLoaded keeps its default of
        // false.
        Font c = (Font)getClass().newInstance();

        c.m_FontFamily = m_FontFamily;
        c.m_FontWeight = m_FontWeight;
        c.m_FontStyle  = m_FontStyle;
        c.m_FontColor  = m_FontColor;
        c.m_FontSize   = m_FontSize;
        return c;
    }

    // ---- ElxLogger Implementation ---------------------------------------
    protected static void logError(String msg) {
        m_Log.error(msg);
    }
 
    protected static void logError(String msg, Throwable exp) {
        m_Log.error(msg, exp);
    }

    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }


    // ---- Members --------------------------------------------------
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Font.class);

    /**
     * Set once loading has completed.
     */
    protected boolean m_IsLoaded;


    // ---- static ---------------------------------------------
    public static final java.awt.Font TICK_FONT
            = new java.awt.Font("SansSerif", 0, 10);
    /**
     * Preset AWT fonts, plain style (0), SansSerif at 10 or 12 point; they are java.awt.Font
     * objects, not instances of this class, and can be wrapped by the java.awt.Font constructor
     * below.
     */
    public static final java.awt.Font LABEL_FONT
            = new java.awt.Font("SansSerif", 0, 12);
    public static final java.awt.Font LEGEND_FONT
            = new java.awt.Font("SansSerif", 0, 10);
    public static final java.awt.Font TITLE_FONT
            = new java.awt.Font("SansSerif", 0, 12);
    public static final java.awt.Font VALUE_FONT
            = new java.awt.Font("SansSerif", 0, 10);


    // ---- Members --------------------------------------------------
    protected String m_FontFamily;
    /**
     * Only the exact, case-sensitive value "bold" makes getAWTFont bold; any other text, or null,
     * gives regular weight.
     */
    protected String m_FontWeight;
    /**
     * Only the exact value "italic" makes getAWTFont italic; anything else, or null, gives regular
     * posture.
     */
    protected String m_FontStyle;
    protected String m_FontColor;
    /**
     * Size in twentieths of a point; 240 means 12 pt.
     */
    protected int    m_FontSize;

    public Font(java.awt.Font font) {
	// Takes the AWT font's whole-point size times 20, so a 10 pt font stores 200; weight and style
	// are set only for bold or italic and stay null otherwise, the colour is fixed to "Black", and
	// m_IsLoaded stays false.
	m_FontFamily = font.getName();
	m_FontWeight = font.isBold() ? "bold" : null;
	m_FontStyle  = font.isItalic() ? "italic" : null;
	m_FontSize   = font.getSize() * 20;
	m_FontColor  = "Black";
    }

    public java.awt.Font getAWTFont() {
        // Builds the font from TextAttribute values rather than a style mask, so the size can be
        // fractional: 250 twentieths gives 12.5 pt. Italic maps to POSTURE_OBLIQUE, and the colour
        // is not carried over.
        boolean isBold   = "bold".equals(m_FontWeight);
        boolean isItalic = "italic".equals(m_FontStyle);
        Map     atts     = new HashMap();

        atts.put(TextAttribute.FAMILY, m_FontFamily);
        atts.put(TextAttribute.SIZE, new Float((float)m_FontSize/20));
        atts.put(TextAttribute.WEIGHT, isBold ? TextAttribute.WEIGHT_BOLD :
                                                TextAttribute.WEIGHT_REGULAR);
        atts.put(TextAttribute.POSTURE, isItalic ? TextAttribute.POSTURE_OBLIQUE :
                                                   TextAttribute.POSTURE_REGULAR);
        return new java.awt.Font(atts);
    }

    // ---- Getters/Setters ------------------------------------------
    public String getFontFamily()
    {
        return m_FontFamily;
    }

    public void setFontFamily(String family)
    {
        m_FontFamily = family;
    }

    public String getFontWeight()
    {
        return m_FontWeight;
    }

    public void setFontWeight(String weight)
    {
        m_FontWeight = weight;
    }


    public String getFontStyle()
    {
        return m_FontStyle;
    }

    public void setFontStyle(String style)
    {
        m_FontStyle = style;
    }

    public String getFontColor()
    {
        return m_FontColor;
    }

    public void setFontColor(String col)
    {
        m_FontColor = col;
    }

    public int getFontSize()
    {
        return m_FontSize;
    }

    public void setFontSize(int size)
    {
        m_FontSize = size;
    }

    public Font deepCopy()
    {
        // Starts from the no-argument constructor and copies the five font fields with copyInto,
        // so the result is always a plain Font with m_IsLoaded false; the strings are shared
        // references, and String is immutable.
        Font newBean = new Font();

        copyInto(newBean);
        return newBean;
    }

    protected void copyInto(Font newBean)
    {
        // Overwrites the target's five font fields; m_IsLoaded is not copied.
        newBean.m_FontFamily = m_FontFamily;
        newBean.m_FontWeight = m_FontWeight;
        newBean.m_FontStyle = m_FontStyle;
        newBean.m_FontColor = m_FontColor;
        newBean.m_FontSize = m_FontSize;
    }
}
