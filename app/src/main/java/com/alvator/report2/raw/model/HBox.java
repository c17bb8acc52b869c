package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.awt.Rectangle;
import java.util.Iterator;

/**
 * A box that lays its cells out side by side, giving each a share of the width in proportion to
 * its weight.
 */
public class HBox extends Box implements IBean {

	public static boolean isHidden(String prop_name) {
		return false;
	}
	
	// IBean implementation
	public String getTagName() {
	    return "hbox";
	}

	public void loaded() {
		super.loaded();
	}
	
	public void dispose() {
	}
    
	public void copyAttrs(Element e) {
		super.copyAttrs(e);
	}

	public Object shallowCopy() throws InstantiationException,IllegalAccessException {
		return (HBox)super.shallowCopy();
	}

	public void layoutCells() {
		final Rectangle myRect = new Rectangle(getLeft(), getTop(), getWidth(), getHeight());// make a scratchpad rectangle
		int sx = myRect.x;// starting x
		final Rectangle cellRect = new Rectangle();// make a scratch cell rectangle
		long wt = getTotalWeight();// get sum of weights
		final Iterator iter = getCellIterator();
		while (iter.hasNext()) {
			final Cell cell = (Cell)iter.next();
			final int cw = cell.getWeight();
			cellRect.x = sx;// place left edge
			cellRect.y = myRect.y;// place top edge
			// Each cell gets its weight's share of the width still free, and the free width and
			// weight then shrink. For width 100 and weights 1,1,1 this gives 33, 33, 34, so the
			// rounding loss lands on the last cell and the widths always add up to the box width.
			// A total weight of 0 gives every cell width 0.
			cellRect.width = wt == 0 ? 0 : (int) ((cw * myRect.width) / wt);// resize to fraction of width
			wt -= cw;
			myRect.width -= cellRect.width;
			cellRect.height = myRect.height;
			cell.setLeft(cellRect.x);// assign X
			cell.setTop(cellRect.y);// assign Y
			cell.setWidth(cellRect.width);// assign Width
			cell.setHeight(cellRect.height);// assign Height
			sx += cellRect.width;			
		}
	}
	
	/**
	 * A long sum, so adding many int weights cannot overflow.
	 */
	protected long getTotalWeight() {
		long tw = 0;
		final Iterator iter = getCellIterator();
		while (iter.hasNext()) {
			final Cell cell = (Cell)iter.next();
			final int cw = cell.getWeight();
			tw += cw;
		}
		return tw;
	}
	
	public HBox deepCopy() {
		final HBox bo = new HBox();
		copyInto(bo);
		return bo;
	}

	protected void copyInto(final HBox bo) {
		super.copyInto(bo);
	}
	
}
