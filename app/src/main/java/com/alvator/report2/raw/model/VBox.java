/*
 * Stacks a box's cells top to bottom within the box's own bounds, dividing its height in
 * proportion to each cell's weight. getTotalWeight supplies the weight sum, which layoutCells
 * spends down cell by cell. Copying goes through deepCopy and copyInto up to the superclass.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.awt.Rectangle;
import java.util.Iterator;

public class VBox extends Box implements IBean
{
    public VBox()
    {
        
    }
   public static boolean isHidden(String columnName)
    {
        return false;
    } 
    
    public String getTagName()
    {
        return "vbox";
    }
    
    public void loaded()
    {
        super.loaded();
    }
    
    public void dispose()
    {   
    }
    
   public void copyAttrs(Element el)
    {
        super.copyAttrs(el);
    }
     
       
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
    return ((VBox)super.shallowCopy() );
    }
    
    
    
 
    
    /**
     *  Stacks the cells top to bottom, giving each a share of the height proportional to its weight.
     */
    public void layoutCells()
    {        
        // A local copy of the bounds, so shrinking its height during layout leaves the box's own
        // height untouched.
        Rectangle parentRect = new Rectangle(getLeft(),getTop(),getWidth(),getHeight());
        
        int verticalPos = parentRect.y;
        Rectangle cellRect = new Rectangle();
       
        long total = getTotalWeight();
        
        Iterator itr = getCellIterator();
        Cell currCell;
        while(itr.hasNext())
        {
            currCell = (Cell)itr.next();
            int weight = currCell.getWeight();
            
            cellRect.x = parentRect.x;
            cellRect.y = verticalPos;
            cellRect.width = parentRect.width;
            
            // Each cell gets the unassigned height times its weight over the unassigned weight, so
            // rounding leftovers pass to later cells and the last nonzero cell takes all that
            // remains. For example, height 100 with weights 1, 1, 1 gives 33, 33 and 34. A total
            // of zero gives every cell height 0.
            cellRect.height = (total == 0) ? 0 : (int)((weight*parentRect.height)/total);
            
            total -= weight;
            parentRect.height -= cellRect.height;     
            
            currCell.setLeft(cellRect.x);
            currCell.setTop(cellRect.y);
            currCell.setWidth(cellRect.width);
            currCell.setHeight(cellRect.height);
            
            // The next cell starts right below this one, so cells neither overlap nor leave gaps.
            verticalPos+=cellRect.height;
        }        
     
    }
    
    protected long getTotalWeight()
    {
        long weight=0;
        Iterator itr = getCellIterator();
        
        while(itr.hasNext())
        {
            // Every item from the cell iterator must be a Cell; the sum is kept as a long.
            weight+=((Cell)itr.next()).getWeight();
        }
        
        return weight;
    }
    
    
    
    public VBox deepCopy()    
    {
        VBox obj = new VBox();
        copyInto(obj);
        return obj;
    }    
    
    
    protected void copyInto(VBox vbox)
    {
        super.copyInto(vbox);
    }
    
    
    

    
    
}
