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
 * Draw labelled lines when rendered onto a rectangular face
 */

public class AxisFace
    implements RenderedPolygon.Face
{
    /**
     * Constructor
     */

    public AxisFace()
    {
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
    
        // Draw some lines on the rectangle
        
        drawLines( g,
                   new Line( points[1], points[2] ),
                   new Line( points[0], points[3] ) );
                   
        // Draw labels along one edge of the object
        
        drawText( g,
                  new Line( points[0], points[3] ) );
    }
    
    /**
     * Returns null; this face reports no bounding box of its own.
     */
    public Rectangle2D getBoundingBox( RenderContext renderContext, ArrayOf3dPoints points ) { return null; }
    
    /**
     * Nine lines at 10% steps; the edges at 0% and 100% are not drawn.
     */
    private void drawLines( Graphics2D g, Line line1, Line line2 )
    {
        // Line and label colors are fixed here rather than set through the constructor.
        g.setColor( Color.gray );
        
        for ( int i = 10; i < 100; i += 10 )
        {
            Point pt1 = line1.position( i );
            Point pt2 = line2.position( i );
        
            g.drawLine( pt1.x, pt1.y, pt2.x, pt2.y );
        }
    }
    
    private void drawText( Graphics2D g, Line line )
    {
        g.setColor( Color.blue );
        
        // Labels sit at 5%, 15% ... 95%, midway between the grid lines drawn at multiples of 10.
        for ( int i = 5; i < 100; i += 10 )
        {
            Point pt1 = line.position( i );
        
            // The label is the percentage along the edge, not a data value.
            g.drawString( String.valueOf( i ), pt1.x, pt1.y );
        }
    }
}
