package com.alvator.map;

import com.alvator.data2.DataTable;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Provides a general interface to a collection of {@link IShape}s.
 */
public interface IShapes
{
    /**
     * Get the origin of the world coordinate system
     * @return <code>true</code> if the origin is located at the bottom left of the 
     * coordinate system, <code>false</code> if it is located at the top left
     */
    public boolean isOriginBottomLeft();
    
    /**
     * Get the shapes' bounds
     * @return A rectangle in world coordinates that can be used to frame all shapes
     */
    public Rectangle2D getBounds();
    
    /**
     * Plot iterates this list and indexes into it directly.
     */
    public List<? extends IShape> getShapes();
    
    /**
     * Returns the data table of records that goes with these shapes.
     */
    public DataTable getRecords();
}
