/*
 * A named point of interest with a numeric id, exposed to the map as an IShape whose bounds are a
 * zero-size rectangle at its coordinates; it has no outline and never reports a hit.
 */
package com.alvator.map.ds;

import com.alvator.map.IShape;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class DSShape implements IShape {

    public static final String ID = "POI_ID";
    public static final String NAME = "POI_NAME";

    public DSShape(long id, String name, double x, double y) {
        m_Id = id;
        m_Name = name;
        // Width and height are zero, so the bounds mark a single point and contribute only (x, y)
        // when DSShapes unions them.
        m_Bounds = new Rectangle2D.Double(x, y, 0, 0);
    }

    @Override
    public int getType() {
        return 1;
    }
    @Override
    public String getName() {
        return m_Name;
    }
    @Override
    public String getToolTip() {
        return m_Name;
    }
    @Override
    public String getAttribute(String key) {
        // The id comes back as its decimal string, for example 42 gives "42"; any key other than
        // the two constants yields null.
        if (ID.equals(key))
            return String.valueOf(m_Id);
        else if (NAME.equals(key))
            return m_Name;
        return null;
    }
    @Override
    public Shape getShape() {
        return null;
    }
    @Override
    public Rectangle2D getBounds() {
        return m_Bounds;
    }
    @Override
    public boolean isHit(Point2D pt) {
        return false;
    }

    private final long m_Id;
    private final String m_Name;
    private final Rectangle2D m_Bounds;
}
