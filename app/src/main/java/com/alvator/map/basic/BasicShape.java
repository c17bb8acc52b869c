/*
 * Holds one named polygon with optional string attributes, built once from parallel coordinate
 * arrays and then only read; the outline, bounds and hit test all use the same closed path.
 */
package com.alvator.map.basic;

import com.alvator.map.IShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * Basic implementation of a map shape.
 */
public class BasicShape implements IShape
{

    public static final String ID = "Id";

    /**
     * Needs at least three points and arrays of equal length; closePath joins the last point back
     * to the first, so three points give a triangle.
     */
    public BasicShape(String name, Map<String, String> attrs, float[] xs, float[] ys)
    {
        m_Name = name;
        m_Attributes = attrs;
        if (xs.length < 3) {
            throw new IllegalArgumentException("xs.length<3");
        }
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("xs.length!=ys.length");
        }
        m_Shape = new GeneralPath();
        m_Shape.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) {
            m_Shape.lineTo(xs[i], ys[i]);
        }
        m_Shape.closePath();
    }

    @Override // IShape
    public int getType()
    {
        return 3;
    }

    @Override // IShape
    public String getName()
    {
        return m_Name;
    }

    @Override // IShape
    public String getToolTip()
    {
        return m_Name;
    }

    @Override // IShape
    public String getAttribute(String key)
    {
        // The Id key always yields the name, even if the map has its own Id entry; other keys read
        // the map, or give null when no map was supplied.
        if (ID.equals(key)) {
            return m_Name;
        } else if (m_Attributes == null) {
            return null;
        } else {
            return m_Attributes.get(key);
        }
    }

    @Override // IShape
    public Shape getShape()
    {
        return m_Shape;
    }

    @Override // IShape
    public Rectangle2D getBounds()
    {
        return m_Shape.getBounds2D();
    }

    @Override // IShape
    public boolean isHit(Point2D pt)
    {
        return m_Shape.contains(pt);
    }

    // Internal data
    private final String m_Name;
    private final Map<String, String> m_Attributes;
    private final GeneralPath m_Shape;

}
