package com.alvator.map;

import com.alvator.arch.StringUtil;
import com.alvator.map.panel.PointOfInterest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of shapes {@link IShapes}, that can be drawn onto a graphics object.
 */
public class Plot
{
	/**
	 * A plot without map shapes
	 */
	public Plot() {}
	
	/**
	 * A plot with map shapes
	 */
	public Plot( IShapes shapes )
	{
		setShapes( shapes );
	}
	
	/**
	 * Check if plot has any shapes to display
	 * @return <code>true</code> if shapes exist
	 */
	public boolean hasShapes()
	{
		// Only the no-argument constructor leaves shapes unset; most other methods fail if called
		// then.
		return m_Shapes != null;
	}
	
	/**
	 * Set map shapes
	 * @param shapes A collection shapes
	 */
	public void setShapes( IShapes shapes )
	{
		// Rejects null so that once shapes are set, hasShapes stays true.
		if ( shapes == null )
			throw new IllegalArgumentException( "shapes==null" );
		
		m_Shapes = shapes;
	}
	
	public IShapes getShapes()
	{
		return m_Shapes;
	}
	
	/**
	 * Get world coordinate system origin
	 * @return <code>true</code> if origin is at the bottom left
	 */
	public boolean isOriginBottomLeft()
	{
		return m_Shapes.isOriginBottomLeft();
	}
	
	/**
	 * Get the map's bounds in world coordinates.
	 * @return A rectangle surrounding the map
	 */
	public Rectangle2D getBounds()
	{
		return m_Shapes.getBounds();
	}
	
	/**
	 * Find the first shape at point (if there is one).
	 * @return A shape under the point (in world coordinates), or null
	 */
	public IShape getShapeAt( Point2D point )
	{
        // Shapes are tested in list order, so where shapes overlap the earliest in the list wins.
        for ( IShape shape : m_Shapes.getShapes() )
        	if ( shape.isHit( point ) )
        		return shape;
        
	    return null;
	}
	
	public IShape getShape( int index )
	{
	    List<? extends IShape> shapes = m_Shapes.getShapes();
	    
	    // Returns null rather than throwing for an out-of-range index.
	    return (index >= 0 && index < shapes.size())? shapes.get( index ) : null;
	}

	public Set<String> getAttributes( String key )
	{
		Set<String> addFields = new HashSet<String>();
        
		// With no key, shape names are collected instead of attribute values.
		if ( StringUtil.isEmpty(key) )
		{
			for ( IShape shape : m_Shapes.getShapes() )
				addFields.add( shape.getName() );
		}
		else
		{
			for ( IShape shape : m_Shapes.getShapes() )
			{
				String val = shape.getAttribute( key );
            
				if (val != null)
					addFields.add(val);
			}
		}
	
		return addFields;
	}
	
	/**
	 * Draw the shapes
	 * @param g Graphics object in which to draw
	 * @param lineColor Line color
	 * @param fillColor Fill color (null means no fill)
	 */
    public void draw( Graphics2D g, Color lineColor, Color fillColor, String xField, FillData fillData )
    {
    	// Without fill data an empty map is used, so every polygon falls back to fillColor.
    	Map<Object,Color> colorMap = fillData != null? fillData.getKeyColorMap() : Collections.<Object,Color>emptyMap();
    	
        // A zero-width stroke draws the thinnest line the device can show, at any scale.
        g.setStroke( new BasicStroke( 0 ) );
        
        for ( IShape shape : m_Shapes.getShapes() )
        {
        	// Ignore this shape if it is of an unknown type
        	
        	int type = shape.getType();
        	
            if ( type == IShape.TYPE_NULL )
                continue;
           
            // Ignore this shape if it has no geometry
            
           	Shape g2dShape = shape.getShape();
            
            if ( g2dShape == null )
            	continue;
            
            // Fill out any polygon if required
            
            if ( type == IShape.TYPE_POLYGON )
            {
                // The color lookup key is the xField attribute when it is given, otherwise the
                // shape name, and it must match the keys in fillData.
                Object dataKey = StringUtil.notEmpty(xField)? shape.getAttribute( xField ) : shape.getName();
                Color shapeColor = colorMap.get( dataKey );
                
                // A key without a color falls back to fillColor; if that is also null the polygon
                // is not filled.
                if ( shapeColor == null )
                	shapeColor = fillColor;
                
                if ( shapeColor != null )
                {
                    g.setColor( shapeColor );
                    
                    g.fill( g2dShape );
                }
            }
            
            // Draw outline if required

            if ( lineColor == null )
                continue;
            
            // The outline is drawn after the fill so that it stays visible on top.
            g.setColor( lineColor );
           
            g.draw( g2dShape );
        }
    }
    
    public static List<PointOfInterest> drawLayer( Graphics2D g,
    											   IShapeIterator shapeIterator,
                                                   Color fillColor,
                                                   Color lineColor )
    	throws IOException
    {
        List<PointOfInterest> pois = new ArrayList<PointOfInterest>();
        
        // The iterator is not closed here; the caller keeps ownership of it.
        while ( shapeIterator.hasNext() )
        {
            IShape shape = shapeIterator.next();
    
            int type = shape.getType();
            
            // Ignore this shape if it is of an unknown type
            
            if ( type == IShape.TYPE_NULL )
                continue;
            
            // Shapes without geometry are not drawn
            
            Shape g2dShape = shape.getShape();
            
            if ( g2dShape == null )
            {
                // A point with a POI_NAME attribute is collected as a point of interest

                if ( type == IShape.TYPE_POINT )
                {
                    Rectangle2D bounds = shape.getBounds();
                    
                    // A point's bounds collapse to its location, so the minimum corner is the
                    // point itself.
                    Point2D.Double xy = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
    
                    // Every geometry-less point needs a numeric POI_ID, or parseDouble throws; it
                    // is parsed as a double and truncated to long.
                    long poiID = (long)Double.parseDouble( shape.getAttribute( "POI_ID" ) );
                    String poiName = shape.getAttribute( "POI_NAME" );
                    // Points without a name are skipped even though their ID has been parsed.
                    if ( StringUtil.notEmpty( poiName ) )
                        pois.add( new PointOfInterest( poiID, xy, poiName ) );
                }
                
                // Shapes with no geometry are never filled or outlined.
                continue;
            }
            
            // Fill out any polygon if required
            
            if ( type == IShape.TYPE_POLYGON && fillColor != null )
            {
                g.setColor( fillColor );
                
                g.fill( g2dShape );
            }
            
            // Draw outline if required

            if ( lineColor == null )
                continue;
            
            g.setColor( lineColor );
           
            g.draw( g2dShape );
        }
    
        return pois;
    }
    
    private IShapes m_Shapes;
}
