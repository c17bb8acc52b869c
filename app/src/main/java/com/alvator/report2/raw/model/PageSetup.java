/*
 * Holds a report's page geometry (paper, size, orientation, margins, pages across and column
 * layout) as plain fields, and derives usable and column widths from them. copyAttrs writes the
 * fields out as element attributes. shallowCopy, copyFrom and copyInto each copy the same fourteen
 * fields, and none of them carries m_IsLoaded, which only loaded sets. Orientation and column
 * layout are free strings; the constants below serve as defaults and as comparison values.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PageSetup implements IBean {

    /**
     * Set by loaded and left out of every copy method.
     */
    protected boolean m_IsLoaded;

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PageSetup.class);

    protected static void logError(String msg)
    {
        m_Log.error(msg);
    }

    protected static void logError(String msg, Throwable e)
    {
        m_Log.error(msg, e);
    }

    protected static void logInfo(String msg)
    {
        m_Log.info(msg);
    }

    /**
     * No member is hidden for this bean.
     */
    public static boolean isHidden(String methodName)
    {
        return false;
    }

    public static final String PORTRAIT = "Portrait";

    public static final String LANDSCAPE = "Landscape";

    public static final String ACROSS_THEN_DOWN = "Across Then Down";

    public static final String DOWN_THEN_ACROSS = "Down Then Across";

    /**
     * Starts as an empty string rather than null, so copyAttrs writes a name attribute by default.
     */
    protected String m_Name = "";

    /**
     * Starts null, so copyAttrs omits the paper attribute until a value is set.
     */
    protected String m_Paper;

    protected int m_Width;

    protected int m_Height;

    protected String m_Orientation = PORTRAIT;

    /**
     * Defaults to 0, which makes getBodyWidth and getColumnWidth work from a zero body width until
     * it is set.
     */
    protected int m_HorizontalPageCount;

    protected int m_Top;

    protected int m_Left;

    protected int m_Bottom;

    protected int m_Right;

    protected int m_ColumnCount;

    protected int m_ColumnSpacing;

    protected int m_RowSpacing;

    protected String m_ColumnLayout = DOWN_THEN_ACROSS;

    @Override
    public String getTagName () { return "page-setup"; }

    @Override
    public void loaded () {
        m_IsLoaded = true;
    }

    @Override
    public void dispose () {}

    /**
     * String fields are written only when non-null, while int fields are always written, so a zero
     * margin still appears as "0".
     */
    public void copyAttrs (Element element)
    {
        if (m_Name != null)
            element.setAttribute("name", m_Name);
        if (m_Paper != null)
            element.setAttribute("paper", m_Paper);
        element.setAttribute
            ("page-width", Integer.toString(m_Width));
        element.setAttribute
            ("page-height", Integer.toString(m_Height));
        if (m_Orientation != null)
            element.setAttribute("orientation", m_Orientation);
        element.setAttribute
            ("horizontal-page-count", Integer.toString(m_HorizontalPageCount));
        element.setAttribute
            ("margin-top", Integer.toString(m_Top));
        element.setAttribute
            ("margin-left", Integer.toString(m_Left));
        element.setAttribute
            ("margin-bottom", Integer.toString(m_Bottom));
        element.setAttribute
            ("margin-right", Integer.toString(m_Right));
        element.setAttribute("column-count", Integer.toString(m_ColumnCount));
        element.setAttribute
            ("column-spacing", Integer.toString(m_ColumnSpacing));
        element.setAttribute
            ("row-spacing", Integer.toString(m_RowSpacing));
        if (m_ColumnLayout != null)
            element.setAttribute("column-layout", m_ColumnLayout);
    }

    public Object shallowCopy ()
        throws InstantiationException, IllegalAccessException
    {
        // Reflective creation keeps the runtime subclass in the copy and needs an accessible
        // no-argument constructor; newInstance raises the two checked exceptions declared above.
        PageSetup rc = (PageSetup)getClass().newInstance();
        rc.m_Name = m_Name;
        rc.m_Paper = m_Paper;
        rc.m_Width = m_Width;
        rc.m_Height = m_Height;
        rc.m_Orientation = m_Orientation;
        rc.m_HorizontalPageCount = m_HorizontalPageCount;
        rc.m_Top = m_Top;
        rc.m_Left = m_Left;
        rc.m_Bottom = m_Bottom;
        rc.m_Right = m_Right;
        rc.m_ColumnCount = m_ColumnCount;
        rc.m_ColumnSpacing = m_ColumnSpacing;
        rc.m_RowSpacing = m_RowSpacing;
        rc.m_ColumnLayout = m_ColumnLayout;
        return rc;
    }

    /**
     * equals is called on the constant, so a null layout yields false rather than an exception.
     */
    public boolean isAcrossThenDown ()
    {
        return ACROSS_THEN_DOWN.equals(m_ColumnLayout);
    }

    public boolean isDownThenAcross ()
    {
        return DOWN_THEN_ACROSS.equals(m_ColumnLayout);
    }

    public String toString ()
    {
        // May return null, since setName stores a null name unchanged.
        return m_Name;
    }

    public int getBodyWidth ()
    {
        // Usable width of one page times the pages across: width 8500 with margins of 500 and 500
        // and two pages across gives 7500 * 2 = 15000.
        return (m_Width - m_Left - m_Right) * m_HorizontalPageCount;
    }

    public int getUsablePageWidth ()
    {
        return m_Width - m_Left - m_Right;
    }

    public int getColumnWidth ()
    {
        // Takes the body width, removes the gaps between columns and splits the rest evenly: body
        // 15000, 3 columns and spacing 300 give (15000 - 600) / 3 = 4800. Integer division drops
        // any remainder, and a column count of 0, the field default, throws ArithmeticException.
        return ((m_Width - m_Left - m_Right) * m_HorizontalPageCount - (m_ColumnCount -1) * m_ColumnSpacing) / m_ColumnCount;
    }

    /**
     * Copies the same fields as copyInto but into this instance; m_IsLoaded keeps its current
     * value.
     */
    public void copyFrom (PageSetup source)
    {
        m_Name = source.m_Name;
        m_Paper = source.m_Paper;
        m_Width = source.m_Width;
        m_Height = source.m_Height;
        m_Orientation = source.m_Orientation;
        m_HorizontalPageCount = source.m_HorizontalPageCount;
        m_Top = source.m_Top;
        m_Left = source.m_Left;
        m_Bottom = source.m_Bottom;
        m_Right = source.m_Right;
        m_ColumnCount = source.m_ColumnCount;
        m_ColumnSpacing = source.m_ColumnSpacing;
        m_RowSpacing = source.m_RowSpacing;
        m_ColumnLayout = source.m_ColumnLayout;
    }

    public String getName ()
    {
        return m_Name;
    }

    /**
     * Surrounding whitespace is trimmed; a null name is stored as null.
     */
    public void setName (String value)
    {
        m_Name = value;
        if (m_Name != null)
            m_Name = m_Name.trim();
    }

    public String getPaper ()
    {
        return m_Paper;
    }

    public void setPaper (String value)
    {
        m_Paper = value;
    }

    public int getWidth ()
    {
        return m_Width;
    }

    public void setWidth (int value)
    {
        m_Width = value;
    }

    public int getHeight ()
    {
        return m_Height;
    }

    public void setHeight (int value)
    {
        m_Height = value;
    }

    public String getOrientation ()
    {
        return m_Orientation;
    }

    /**
     * Any string is accepted; it is not checked against PORTRAIT or LANDSCAPE.
     */
    public void setOrientation (String value)
    {
        m_Orientation = value;
    }

    public int getHorizontalPageCount ()
    {
        return m_HorizontalPageCount;
    }

    public void setHorizontalPageCount (int value)
    {
        m_HorizontalPageCount = value;
    }

    public int getTop ()
    {
        return m_Top;
    }

    public void setTop (int value)
    {
        m_Top = value;
    }

    public int getLeft ()
    {
        return m_Left;
    }

    public void setLeft (int value)
    {
        m_Left = value;
    }

    public int getBottom ()
    {
        return m_Bottom;
    }

    public void setBottom (int value)
    {
        m_Bottom = value;
    }

    public int getRight ()
    {
        return m_Right;
    }

    public void setRight (int value)
    {
        m_Right = value;
    }

    public int getColumnCount ()
    {
        return m_ColumnCount;
    }

    public void setColumnCount (int value)
    {
        m_ColumnCount = value;
    }

    public int getColumnSpacing ()
    {
        return m_ColumnSpacing;
    }

    public void setColumnSpacing (int value)
    {
        m_ColumnSpacing = value;
    }

    public int getRowSpacing ()
    {
        return m_RowSpacing;
    }

    public void setRowSpacing (int value)
    {
        m_RowSpacing = value;
    }

    public String getColumnLayout ()
    {
        return m_ColumnLayout;
    }

    /**
     * A value other than the two layout constants is stored as given and makes both
     * isAcrossThenDown and isDownThenAcross return false.
     */
    public void setColumnLayout (String value)
    {
        m_ColumnLayout = value;
    }

    /**
     * Always builds a plain PageSetup, even when called on a subclass, unlike shallowCopy, which
     * keeps the runtime class.
     */
    public PageSetup deepCopy () {
        PageSetup rc = new PageSetup();
        copyInto(rc);
        return rc;
    }

    protected void copyInto (PageSetup rc) {
        rc.m_Name = m_Name;
        rc.m_Paper = m_Paper;
        rc.m_Width = m_Width;
        rc.m_Height = m_Height;
        rc.m_Orientation = m_Orientation;
        rc.m_HorizontalPageCount = m_HorizontalPageCount;
        rc.m_Top = m_Top;
        rc.m_Left = m_Left;
        rc.m_Bottom = m_Bottom;
        rc.m_Right = m_Right;
        rc.m_ColumnCount = m_ColumnCount;
        rc.m_ColumnSpacing = m_ColumnSpacing;
        rc.m_RowSpacing = m_RowSpacing;
        rc.m_ColumnLayout = m_ColumnLayout;
    }
}
