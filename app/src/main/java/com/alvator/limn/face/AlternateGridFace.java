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
 * Draw alternating color bands with grid lines on top when rendered onto a rectangular face
 */

public class AlternateGridFace
    implements RenderedPolygon.Face
{
    /**
     * Constructor
     */

    public AlternateGridFace( Color lineColor, Color bandColor )
    {
        m_LineColor = lineColor;
        m_BandColor = bandColor;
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
    
        // Draw the color bands
        
        fillLines( g,
                   new Line( points[0], points[1] ),
                   new Line( points[3], points[2] ) );
    
        // Draw lines on top of the bands
        
        drawLines( g,
                   new Line( points[1], points[2] ),
                   new Line( points[0], points[3] ) );
    }
    
    /**
     * Returns null; this face reports no bounding box of its own.
     */
    public Rectangle2D getBoundingBox( RenderContext renderContext, ArrayOf3dPoints points ) { return null; }
    
    private void drawLines( Graphics2D g, Line line1, Line line2 )
    {
        // Drawn after fillLines in render, so the grid lines stay visible over the bands.
        g.setColor( m_LineColor );
        
        // Nine lines at 10%, 20% ... 90% of each edge; the edges themselves at 0% and 100% are not
        // drawn.
        for ( int i = 10; i < 100; i += 10 )
        {
            Point point1 = line1.position( i );
            Point point2 = line2.position( i );
        
            g.drawLine( point1.x, point1.y,
                        point2.x, point2.y );
        }
    }
    
    private void fillLines( Graphics2D g, Line line1, Line line2 )
    {
        // Set once before the loop, so every band uses the same color.
        g.setColor( m_BandColor );
    
        // Fills the bands 10-20, 30-40, 50-60, 70-80 and 90-100 percent, leaving the gaps between
        // them in the face's own color.
        for ( int i = 10; i < 100; i += 20 )
        {
            Point point1 = line1.position( i );
            Point point2 = line2.position( i );
    
            // The second pair is taken in reverse order so the four points go around the band
            // instead of crossing it.
            Point point3 = line2.position( i + 10 );
            Point point4 = line1.position( i + 10 );
        
            int[] xpoints = new int[]
            {
                point1.x,
                point2.x,
                point3.x,
                point4.x
            };
            
            int[] ypoints = new int[]
            {
                point1.y,
                point2.y,
                point3.y,
                point4.y
            };
        
            g.fillPolygon( xpoints, ypoints, 4 );
        }
    }
    
    private Color m_LineColor;
    private Color m_BandColor;
}
