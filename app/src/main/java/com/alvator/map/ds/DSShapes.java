package com.alvator.map.ds;

import com.alvator.data2.DataTable;
import com.alvator.map.IShape;
import com.alvator.map.IShapes;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Point shapes plus the table they were read from.
 */
public class DSShapes implements IShapes {

	public DSShapes() {
	}

	public void add(DSShape shape) {
		m_Shapes.add(shape);
	}
	
    /**
     * Point coordinates use a bottom-left origin.
     */
    @Override
    public boolean isOriginBottomLeft() {
        return true;
    }

	/**
	 * Union of all point bounds; with one point the result is a zero-size rectangle at that point.
	 */
	@Override
	public Rectangle2D getBounds() {
		Iterator<DSShape> it = m_Shapes.iterator();
		if (it.hasNext()) {
			// The union is written into a copy of the first shape's bounds, so that shape's own
			// bounds stay as they were.
			Rectangle2D result = it.next().getBounds().getBounds2D();
			while (it.hasNext()) {
				Rectangle2D.union(result, it.next().getBounds(), result);
			}
			return result;
		}
		// With no shapes, an empty rectangle at the origin is returned.
		return new Rectangle2D.Float(0,0,0,0);
	}

	@Override
	public List<? extends IShape> getShapes() {
		return m_Shapes;
	}

	public void setRecords(DataTable table) {
		m_DataTable = table;
	}

    @Override
    public DataTable getRecords() {
        return m_DataTable;
    }
    
	private List<DSShape> m_Shapes = new ArrayList<DSShape>();
	private DataTable m_DataTable;
}
