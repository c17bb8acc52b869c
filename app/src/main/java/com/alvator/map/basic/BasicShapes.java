/*
 * Collects BasicShape objects in insertion order and the DataTable of their records, both filled
 * by the loader, and reports their combined extent with a bottom-left origin.
 */
package com.alvator.map.basic;

import com.alvator.data2.DataTable;
import com.alvator.map.IShape;
import com.alvator.map.IShapes;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Basic implementation of map shapes.
 */
public class BasicShapes implements IShapes {

    public void add(BasicShape shape) {
        m_Shapes.add(shape);
    }

    @Override // IShapes
    public boolean isOriginBottomLeft() {
        return true;
    }

    @Override // IShapes
    public Rectangle2D getBounds() {
        // Get initial bounds
        Rectangle2D bounds;
        // The first shape's bounds seed the result and later ones are unioned into it in place.
        // getBounds2D builds a new rectangle on each call, so no shape is changed. An empty set
        // gives a zero rectangle at the origin.
        Iterator<BasicShape> iter = m_Shapes.iterator();
        if (iter.hasNext()) {
            bounds = iter.next().getBounds();
        } else {
            return new Rectangle2D.Float(0, 0, 0, 0);
        }

        // Union all other shapes
        while (iter.hasNext()) {
            Rectangle2D.union(bounds, iter.next().getBounds(), bounds);
        }

        // Done
        return bounds;
    }

    @Override // IShapes
    public List<? extends IShape> getShapes() {
        return m_Shapes;
    }

    public void setRecords(DataTable recs) {
        m_DataTable = recs;
    }

    @Override // IShapes
    public DataTable getRecords() {
        return m_DataTable;
    }

    // Internal data
    private List<BasicShape> m_Shapes = new ArrayList<BasicShape>();
    private DataTable m_DataTable;

}
