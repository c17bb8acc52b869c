/*
 * Builds a Grid from SAX events. The constructor creates the Grid and registers it as the base
 * handler's text element. doStart reads the grid's attributes the first time its own tag opens,
 * and hands nested format and control-source elements to a delegate handler that it creates. doEnd
 * stores the delegate's result on the Grid when that child element closes, and every other element
 * goes to the base handler.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Sax input processing for Grid.
 */
public class GridSAX extends TextElementSAX {
    /**
     * Constructor.
     */
    public GridSAX() {
        // The default tag "grid" matches the name GridSAXOut.getTagName writes.
        this("grid");
    }

    /**
     * Constructor.
     *
     * @param tag Tag to expect in xml file.
     */
    public GridSAX(String tag) {
        m_Tag = tag;
        // Each handler gets a fresh Grid, so one instance fills exactly one Grid object.
        setGrid(new Grid());
    }

    /**
     * Get tag.
     *
     * @return Tag.
     */
    public String getTag() {
        return(m_Tag);
    }

    /**
     * Sets the Grid property.
     *
     * @param grid The new value
     */
    protected void setGrid(Grid grid) {
        m_Grid = grid;
        // Keeps m_Grid and the base handler's text element on the same object, so attributes set
        // here and in the superclass land on one Grid.
        setTextElement(grid);
    }

    /**
     * Gets the Grid property.
     *
     * @return The Grid property.
     */
    @Override
    public Object getObject() {
        return(m_Grid);
    }

    @Override
    protected void doStart(String name, Attributes atts) {
        // Attributes are read only while m_AttributesInitialized is false; once it is true, a
        // later element with the same tag falls through to the other branches.
        if(!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else if(name.equals("format")) {
            // Replaces any earlier delegate; doEnd reads whichever delegate was created last.
            m_Delegate = new FormatSAX("format");
        } else if(name.equals("control-source")) {
            m_Delegate = new ControlSourceSAX("control-source");
        } else {
            super.doStart(name, atts);
        }
    }

     /**
     * Initialize attributes from attribute list.
     *
     * @param atts Attributes to use for initialization.
     */
    @Override
    protected void initAttributes(Attributes atts) {
        Locale locale = BeanUtil.buildLocale(atts.getValue("locale"));
        if (locale != null) {
            m_Grid.setLocale(locale);
        }
        String temp;
        temp = atts.getValue("auto-wrap");
        if (temp != null) {
            // Only the exact string "Yes" gives TRUE, so "yes", "No" or any other present value
            // gives FALSE; an absent attribute leaves the Grid's value unchanged.
            m_Grid.setAutoWrap(("Yes".equals(temp)) ? Boolean.TRUE : Boolean.FALSE);
        }
        // These string attributes are passed without a null check, so an absent attribute sets the
        // property to null.
        m_Grid.setLineGridMode(atts.getValue("line-grid-mode"));
        m_Grid.setLineGridProgression(atts.getValue("line-grid-progression"));
        m_Grid.setWritingMode(atts.getValue("writing-mode"));
        m_Grid.setGlyphOrientation(atts.getValue("glyph-orientation"));
        m_Grid.setBoxBorderColor(atts.getValue("box-color"));
        temp = atts.getValue("box-border-side");
        if (temp != null) {
            m_Grid.setBoxBorderSide(("Yes".equals(temp)) ? Boolean.TRUE : Boolean.FALSE);
        }
        temp = atts.getValue("box-border-top");
        if (temp != null) {
            m_Grid.setBoxBorderTop(("Yes".equals(temp)) ? Boolean.TRUE : Boolean.FALSE);
        }
        temp = atts.getValue("box-border-bottom");
        if (temp != null) {
            m_Grid.setBoxBorderBottom(("Yes".equals(temp)) ? Boolean.TRUE : Boolean.FALSE);
        }
        temp = atts.getValue("box-border-height");
        if (temp != null) {
            // Integer.valueOf turns "12" into 12 but throws NumberFormatException for a value such
            // as "12px" or an empty string.
            m_Grid.setBoxBorderHeight(Integer.valueOf(temp));
        }
        temp = atts.getValue("char-offset-x");
        if (temp != null) {
            m_Grid.setCharacterOffsetX(Integer.valueOf(temp));
        }
        temp = atts.getValue("char-offset-y");
        if (temp != null) {
            m_Grid.setCharacterOffsetY(Integer.valueOf(temp));
        }
        // call super(parent).initAttributes() to handle atts handled there
        super.initAttributes(atts);
    }

    @Override
    protected void doEnd(String name) {
        if(name.equals("format")) {
            // The cast holds because doStart created a FormatSAX for this element name.
            m_Grid.setFormat((Format) m_Delegate.getObject());
        } else if(name.equals("control-source")) {
            m_Grid.setControlSource((ControlSource) m_Delegate.getObject());
        } else {
            super.doEnd(name);
        }
    }

    protected Grid m_Grid;
    private String m_Tag;
}
