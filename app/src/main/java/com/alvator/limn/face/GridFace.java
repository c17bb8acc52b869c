package com.alvator.limn.face;

import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.RenderContext;
import com.alvator.limn.RenderedPolygon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * Draw a grid of lines when rendered onto a rectangular face
 */

public class GridFace
    implements RenderedPolygon.Face
{
    /**
     * Constructor
     */

    public GridFace( Color color )
    {
        // A null color is passed straight on to setColor.
        m_Color = color;
    }
    
    /**
     * Called for each face rendered
     */

    public void render( Graphics2D g,
                        RenderContext renderContext,
                        RenderedPolygon renderedPolygon,
                        Polygon p )
    {
        // Ignore the object if it doesn't have the right number of points (a square)
        
        if ( p.npoints != 4 )
            return;
        
        // Set the draw color before we do anything else
        
        g.setColor( m_Color );
        
        // For easier access it's handy to convert the four points into a nice
        // structure.  For best results, the points should be passed in already ordered
        // so that they go around the rectangle either clockwise or counter clockwise
        
        Point[] points = new Point[]
        {
            new Point( p.xpoints[0], p.ypoints[0] ),
            new Point( p.xpoints[1], p.ypoints[1] ),
            new Point( p.xpoints[2], p.ypoints[2] ),
            new Point( p.xpoints[3], p.ypoints[3] )
        };
    
        // Draw lines in one direction across the object
        
        drawLines( g,
                   new Line( points[0], points[1] ),
                   new Line( points[3], points[2] ) );
    
        // Draw lines in the other direction
        
        drawLines( g,
                   new Line( points[1], points[2] ),
                   new Line( points[0], points[3] ) );
    }
    
    /**
     * Returns null; this face reports no bounding box of its own.
     */
    public Rectangle2D getBoundingBox( RenderContext renderContext, ArrayOf3dPoints points ) { return null; }
    
    /**
     * Uses whatever color render set on the graphics object before calling.
     */
    private void drawLines( Graphics2D g, Line line1, Line line2 )
    {
        // Nine lines at 10% steps, so with both directions the face gets a 10 by 10 grid.
        for ( int i = 10; i < 100; i += 10 )
        {
            Point point1 = line1.position( i );
            Point point2 = line2.position( i );
        
            g.drawLine( point1.x, point1.y,
                        point2.x, point2.y );
        }
    }
    
    private Color m_Color;
}
