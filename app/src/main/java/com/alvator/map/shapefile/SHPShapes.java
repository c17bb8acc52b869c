/*
 * Holds a loaded shapefile: its overall bounds, its shapes in record order, and an attribute table
 * that is null until setRecords is called.
 */
package com.alvator.map.shapefile;

import com.alvator.data2.DataTable;
import com.alvator.map.IShape;
import com.alvator.map.IShapes;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class SHPShapes implements IShapes {

	public SHPShapes(Rectangle2D bounds) {
		m_Bounds = bounds;
	}

	@Override
	public boolean isOriginBottomLeft() {
		// Always true: shapefile y values grow upward, so the origin is the bottom left.
		return true;
	}

	public void addShape(SHPShape shape) {
		m_Shapes.add(shape);
	}

	@Override
	public Rectangle2D getBounds() {
		return m_Bounds;
	}

	@Override
	public List<? extends IShape> getShapes() {
		// Returns the live list, so shapes added later appear in it.
		return m_Shapes;
	}

	public void setRecords(DataTable dt) {
		m_DataTable = dt;
	}

	@Override
	public DataTable getRecords() {
		return m_DataTable;
	}

	private final Rectangle2D m_Bounds;
	private final List<SHPShape> m_Shapes = new ArrayList<>();
	private DataTable m_DataTable;

}
