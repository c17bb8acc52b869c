/*
 * Holds the resource tables and state shared by Glint Graphics2D objects. Colors, pens, fonts,
 * images and strings are appended to lists and addressed by list index through the IGlint id
 * types. Selecting a color, pen or font applies it to the wrapped Graphics2D, with strokes cached
 * per pen. Hyperlinks are tracked as a stack: setURL opens one, addURLShape records drawn shapes
 * for it, and resetURL files it into the URLMap and reopens the enclosing one.
 */
package com.alvator.glint.g2d;

import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 *
 * This class contains all of the storage and resources used by Graphics2D objects that do not change
 * when an object is copied.
 *
 */
public class Glint2DContext implements GraphicsCodes {

    /**
     *
     * Construct the context using the given Graphics2D object as the "real" graphics context.
     *
     * @param g2d The "real" graphics context.
     *
     */

    public Glint2DContext(Graphics2D g2d) {

        g = g2d;

        // The real context starts black while m_CurrentColor stays null, so the first setColor
        // with a non-null color reaches it.
        g2d.setColor(java.awt.Color.black);

        // Index 0 of pens and colors is reserved for NONE, so the first added pen or color gets id
        // 1, while fonts, images and strings start at 0.
        m_Pens.add(Pen.NONE);
        m_Colors.add(Color.NONE);
    }

    public URLMap getURLMap() {
        return m_URLMap;
    }

    /**
     * Adds a color to the glint context.
     *
     * @param color The color to add.
     * @return The color id of the added color.
     */
    public IGlint.ColorId addColor(Color color) {
        // The id is the index the color will occupy, taken before the add.
        IGlint.ColorId handle = new IGlint.ColorId(m_Colors.size());
        m_Colors.add(color);
        return handle;
    }

    /**
     * Adds a font to the glint context.
     *
     * @param font The font to add.
     * @return The font id of the added font.
     */
    public IGlint.FontId addFont(Font font) {
        IGlint.FontId handle = new IGlint.FontId(m_Fonts.size());
        m_Fonts.add(font);
        return handle;
    }

    public IGlint.ImageId addImage(Image image) {
        IGlint.ImageId handle = new IGlint.ImageId(m_Images.size());
        m_Images.add(image);
        return handle;
    }

    /**
     * Adds a pen to the glint context.
     *
     * @param pen The pen to add.
     * @return The pen id of the added pen.
     */
    public IGlint.PenId addPen(Pen pen) {
        IGlint.PenId handle = new IGlint.PenId(m_Pens.size());
        m_Pens.add(pen);
        return handle;
    }

    public void setColor(short id) {
        // The short is used as a list index, the same number a ColorId holds.
        setColor(m_Colors.get(id).getAWTColor());
    }

    public void setColor(java.awt.Color awt) {
        // Colors are compared by reference, so an equal but distinct Color object is applied
        // again; null is recorded but not passed on.
        if (m_CurrentColor != awt) {
            m_CurrentColor = awt;

            if (awt != null) {
                g.setColor(awt);
            }
        }
    }

    public void setFont(IGlint.FontId id) {
        final Font font = m_Fonts.get(id.id);
        g.setFont(font.getAWTFont());
        // Underline and strikethrough are kept as flags for callers to read through
        // isFontUnderlined and isFontStrikethrough.
        m_IsFontUnderlined = font.isUnderlined();
        m_IsFontStrikethrough = font.isStrikethrough();
    }
    
    public void setPen(IGlint.PenId id) {
        final Pen pen = m_Pens.get(id.id);
        // A null pen entry changes nothing.
        if (pen != null) {
            setColor(pen.getColor().getAWTColor());
            g.setStroke(getStroke(pen));
        }
    }

    public Font getFont(IGlint.FontId id) {
        return m_Fonts.get(id.id);
    }

    public Color getColor(IGlint.ColorId id) {
        return m_Colors.get(id.id);
    }

    public Image getImage(IGlint.ImageId id) {
        return m_Images.get(id.id);
    }

    public Pen getPen(IGlint.PenId id) {
        return m_Pens.get(id.id);
    }

    public boolean isFontUnderlined() {
        return m_IsFontUnderlined;
    }

    public boolean isFontStrikethrough() {
        return m_IsFontStrikethrough;
    }

    public boolean hasURL() {
        return m_CurrentURL != null;
    }

    public void setURL(String url, String description) {
        // The open URL is saved so resetURL can restore it. setURL(a), setURL(b), resetURL files b
        // and reopens a; a second resetURL files a and leaves none open.
        if (m_CurrentURL != null) {
            m_URLs.push(m_CurrentURL);
        }
        m_CurrentURL = new URLMap.URLStruct(url, description);
    }

    public void resetURL() {
        if (m_CurrentURL != null) {
            // Only closed URLs reach the map; with none open this does nothing.
            m_URLMap.addURLStruct(m_CurrentURL);
            if (m_URLs.size() > 0) {
                m_CurrentURL = m_URLs.pop();
            } else {
                m_CurrentURL = null;
            }
        }
    }

    public void addURLShape(Shape shape) {
        // Shapes drawn with no open URL are not recorded.
        if (m_CurrentURL != null) {
            m_CurrentURL.addShape(shape);
        }
    }

    public void pushClip(Shape clip) {
        m_ClipRects.push(clip);
    }

    public Shape popClip() {
        return m_ClipRects.pop();
    }

    public IGlint.StringId addString() {
        // Reserves a slot holding the empty string, to be filled by setString.
        IGlint.StringId sid = new IGlint.StringId(m_Strings.size());
        m_Strings.add("");
        return sid;
    }

    public void setString(IGlint.StringId id, String value) {
        m_Strings.set(id.id, value);
    }

    public String getString(IGlint.StringId id) {
        // Ids past the end give null rather than an exception.
        if (id.id >= m_Strings.size()) {
            return null;
        }
        return m_Strings.get(id.id);
    }

    /**
     * The Graphics2D that all color, font and stroke changes are applied to.
     */
    public final Graphics2D g;
    
    private Stroke getStroke(Pen pen) {
        // One stroke is kept per pen, built by GlintGraphics2D from the pen's width and style.
        Stroke stroke = m_Strokes.get(pen);
        if (stroke == null) {
            stroke = GlintGraphics2D.getStroke(pen.getWidth(), pen.getStyle());
            m_Strokes.put(pen, stroke);
        }
        return stroke;
    }

    private final List<Color> m_Colors = new ArrayList<Color>();
    private final List<Font> m_Fonts = new ArrayList<Font>();
    private final List<Image> m_Images = new ArrayList<Image>();
    private final List<Pen> m_Pens = new ArrayList<Pen>();
    private final List<String> m_Strings = new ArrayList<String>();
    private final Map<Pen, Stroke> m_Strokes = new HashMap<Pen, Stroke>();
    private final URLMap m_URLMap = new URLMap();
    private final Stack<URLMap.URLStruct> m_URLs = new Stack<URLMap.URLStruct>();
    private final Stack<Shape> m_ClipRects = new Stack<Shape>();
    private URLMap.URLStruct m_CurrentURL;
    private java.awt.Color m_CurrentColor;
    private boolean m_IsFontUnderlined;
    private boolean m_IsFontStrikethrough;
    
}
