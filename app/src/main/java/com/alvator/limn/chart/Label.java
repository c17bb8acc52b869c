/*
 * Positions, draws and measures one text label at a screen point, using an alignment code and an
 * orientation code that can turn the text a quarter turn. draw and getBoundingBox apply the same
 * translate, rotate and align steps, so the measured box matches the drawn text. The Point is
 * stored, not copied, so offsetX and offsetY also move the caller's Point.
 */
package com.alvator.limn.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Label {

    public Label(String text, Point position,
                 int align, int orientation,
                 Color color, Font font) {
        m_Text = text;
        m_Point = position;
        m_Align = align;
        m_Orientation = orientation;
        m_Color = color;
        m_Font = font;
    }

    public void offsetX(int offset) {
        m_Point.x += offset;
    }

    public void offsetY(int offset) {
        m_Point.y += offset;
    }

    public void draw(Graphics2D g2d) {
        g2d.setFont(m_Font);
        g2d.setColor(m_Color);
        FontMetrics metrics = g2d.getFontMetrics();
        int strw = metrics.stringWidth(m_Text);
        int strh = metrics.getAscent();
        // Drawing relative to the translated origin makes the rotation turn the text about its
        // anchor point.
        g2d.translate(m_Point.x, m_Point.y);
        // orientation 5 turns the text a quarter clockwise, 6 a quarter counter-clockwise
        if (m_Orientation == 5) {
            g2d.rotate(Math.PI / 2);
        } else if (m_Orientation == 6) {
            g2d.rotate(-Math.PI / 2);
        }
        // align 3 ends the text at the point, 2 centres it, anything else starts it there
        if (m_Align == 3) {
            // drawString puts the baseline at y, so a y of half the ascent brings the anchor
            // roughly to the text's vertical middle.
            g2d.drawString(m_Text, -strw, strh/2);
        } else if (m_Align == 2) {
            g2d.drawString(m_Text, -strw/2, strh/2);
        } else {
            g2d.drawString(m_Text, 0, strh/2);
        }
        // The rotation and translation are undone in reverse order, which leaves the Graphics2D
        // transform as it was passed in.
        if (m_Orientation == 5) {
            g2d.rotate(-Math.PI / 2);
        } else if (m_Orientation == 6) {
            g2d.rotate(Math.PI / 2);
        }
        g2d.translate(-m_Point.x, -m_Point.y);
    }

    public Rectangle2D getBoundingBox(FontRenderContext frc) {
        TextLayout txt = new TextLayout(m_Text, m_Font, frc);
        Rectangle2D tb = txt.getBounds();
        float strh = txt.getAscent();
        // tb.getY() is the top of the text relative to its baseline and is negative above it;
        // adding half the ascent applies the same baseline shift that draw uses.
        float ascend = (float) tb.getY() + strh / 2;
        Rectangle2D trb = null;
        AffineTransform at = new AffineTransform();
        at.translate(m_Point.x, m_Point.y);
        if (m_Orientation == 5) {
            at.rotate(Math.PI / 2);
        } else if (m_Orientation == 6) {
            at.rotate(-Math.PI / 2);
        }
        if (m_Align == 3) {
            trb = new Rectangle2D.Double(-tb.getWidth(), ascend, tb.getWidth(), tb.getHeight());
        } else if (m_Align == 2) {
            trb = new Rectangle2D.Double(-tb.getWidth()/2, ascend, tb.getWidth(), tb.getHeight());
        } else {
            trb = new Rectangle2D.Double(0, ascend, tb.getWidth(), tb.getHeight());
        }
        // The rotated rectangle's axis-aligned bounds are padded by 3 on every side, so a 40 by 12
        // box becomes 46 by 18. This gives the collision checks a small margin.
        return grow(at.createTransformedShape(trb).getBounds2D(), 3f);
    }

    private Rectangle2D grow(Rectangle2D rect, double amt) {
        if (rect == null) {
            return null;
        }
        return new Rectangle2D.Double(rect.getX() - amt, rect.getY() - amt,
                                      rect.getWidth() + 2 * amt, rect.getHeight() + 2 * amt);
    }

    private String m_Text;
    private Point m_Point;
    private int m_Align;
    private int m_Orientation;
    private Color m_Color;
    private Font m_Font;
}
