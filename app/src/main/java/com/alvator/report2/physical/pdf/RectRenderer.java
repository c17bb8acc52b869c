/*
 * Draws a report rectangle's background and border on the PDF Graphics, then renders its child
 * elements clipped to the rectangle's child area. Element values are in twips while the Graphics
 * works in points, so each drawing block scales by 0.05 and back by 20. A colour alpha below 0xFF
 * is applied through a fill or stroke graphics state that is reset to opaque right after that
 * drawing.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GRectangle;
import com.alvator.pdf.ElxPdfGraphics2D;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalConstants;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.raw.model.Field;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Shape;
import java.util.Iterator;

public class RectRenderer implements IPhysicalRenderer, PhysicalConstants
{
    public static final boolean CLIPPING = true;
    
    public void render(PhysicalRenderContext context, LogicalElement element)
    {
        Rectangle rect = (Rectangle)element;
        int x = rect.getLeft();
        int y = rect.getTop();
        int width = rect.getWidth();
        int height = rect.getHeight();
        int radius = rect.getBorderRadius();
        int thickness = rect.getBorderWidth();
        int sides = 0;
        // The radius is clamped to half the shorter side: a 300 by 100 rectangle allows at most
        // 50.
        int maximumRadius = Math.min(width / 2, height / 2);
        
        if (radius > maximumRadius)
            radius = maximumRadius;
        
        // A piece at most 4 twips tall with split "Below" draws nothing, children included.
        if (height <= 4 && "Below".equals(rect.getSplit()))
            return;
       
        GRectangle rectangle = new GRectangle(new java.awt.Rectangle(x, y, width, height));
        rectangle.setPadding(rect.getPaddingLeft(), rect.getPaddingTop(),
            rect.getPaddingRight(), rect.getPaddingBottom());
        rectangle.setCurvedClip(rect.isCurvedClip());
        rectangle.setPaddedClip(rect.isPaddedClip());
        String s = rect.getBackgroundColor();
        
        if (s != null)
            rectangle.setBackground(StandardColor.lookup(s));
        
        BorderStyle borderStyle = BorderStyle.get(rect.getBorderStyle());
        
        if (borderStyle != BorderStyle.NONE)
        {
            // side flags: 1 left, 2 top, 4 right, 8 bottom
            if (rect.isBorderLeft())
                sides |= 1;
            
            if (rect.isBorderTop())
                sides |= 2;
            
            if (rect.isBorderRight())
                sides |= 4;
            
            if (rect.isBorderBottom())
                sides |= 8;
            
            rectangle.setBorder(borderStyle, thickness,
                StandardColor.lookup(rect.getBorderColor()), sides);
        }
        
        if (radius > 0)
        {
            rectangle.setBorderRadius(radius, radius);
        }
        
        ElxPdfGraphics2D content =
            (ElxPdfGraphics2D)((GraphicalRenderContext)context).getGraphics();
        boolean drawBackground = rectangle.hasBackground();
        boolean drawBorder = rectangle.hasBorder();
        
        if (drawBackground || drawBorder)
        {
            content.scale(0.05, 0.05);
            
            if (drawBackground)
            {
                int fill = rectangle.getBackground().getAlpha();
                
                if (fill != 0xFF)
                    content.setFillGState(fill);
                
                rectangle.drawBackground(content);
                
                if (fill != 0xFF)
                    content.setFillGState(0xFF);
            }
            
            if (drawBorder)
            {
                int stroke = rectangle.getBorderColor().getAlpha();
                
                if (stroke != 0xFF)
                    content.setStrokeGState(stroke);
                
                rectangle.drawBorder(content);
                
                if (stroke != 0xFF)
                    content.setStrokeGState(0xFF);
            }
            
            content.scale(20.0, 20.0);
        }
        
    	Iterator i = rect.getLogicalElementIterator();
    	
        if (i.hasNext())
        {
        	Shape oldClip = null;
        	
        	{
        	    oldClip = content.getClip();
        	    content.scale(0.05, 0.05);
        	    Shape newClip = rectangle.getChildClipShape();
        	    
        	    // For elements from a Field the clip becomes the bounding box widened by 200 twips
        	    // (10 points) on every side, so a curved clip shape turns into a rectangle.
        	    if(rect.getRaw() instanceof Field){
        	    	java.awt.Rectangle r = newClip.getBounds();
        	    	int tuning = 10;	//size of clip area.
        	    	int t = tuning<<1;
        	    	r.x-=tuning*20; r.y-=tuning*20; r.width+=t*20; r.height+=t*20;
        	    	newClip=r;
        	    }
        	    
        	    // The clip is set while scaled, so it keeps its place after the scale is undone.
        	    content.clip(newClip);
        	    content.scale(20.0, 20.0);
        	}
        	
        	context.render(i);
        	
        	// Restoring the previous clip keeps later siblings from being clipped by this
        	// rectangle.
        	if (CLIPPING)
        	    content.setClip(oldClip);
        }
    }


    private static String color(Color c)
    {
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue() +
            "(" + c.getAlpha() + ")";
    }
  
    protected ElxLoggerJ getLog(){
    	return m_Log;
    }
    
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RectRenderer.class);
}
