package com.alvator.map;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Represents an object that can be drawn on a map.  IShape objects are
 * collected in {@link IShapes} objects
 */
public interface IShape
{
    /**
     * The value returned from {@link #getType()} for an IShape representing a point
     */
    public static final int TYPE_POINT = 1;
    
    /**
     * The value returned from {@link #getType()} for an IShape representing a polyline
     */
    public static final int TYPE_POLYLINE = 2;
    
    /**
     * The value returned from {@link #getType()} for an IShape representing a polygon
     */
    public static final int TYPE_POLYGON = 3;
    
    /**
     * The value returned from {@link #getType()} for an IShape representing something 
     * other than a point, polyline or polygon
     */
    public static final int TYPE_NULL = 0;
    
    /**
     * Get the name of the IShape
     * @return The name of the shape
     */
    public String getName();
    
    /**
     * Get the type of the IShape
     * @return One of {@link #TYPE_POINT}, {@link #TYPE_POLYLINE}, {@link #TYPE_POLYGON}
     * or {@link #TYPE_NULL}
     */
    public int getType();
    
    /**
     * Get the tooltip for an IShape. 
     * @return A tooltip string
     */
    public String getToolTip();
    
    /**
     * Get the attributes for an IShape
     * @param key The name of the attribute
     * @return The value of attribute <code>key</code> for a shape.  Returns
     * <code>null</code> if there is no attribute <code>key</code>
     */
    public String getAttribute( String key );
    
    /**
     * Get the shape's bounds
     * @return A rectangle describing the shape's bounds (in world coordinates)
     */
    public Rectangle2D getBounds();
    
    /**
     * Check if shape contains a measurement point
     * @param point (in world coordinates)
     * @return true only if shape contains a point
     */
    public boolean isHit( Point2D point );
    
    /**
     * Get the shape geometry
     * @return java AWT shape
     */
    public Shape getShape();
}
