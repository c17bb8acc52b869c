/*
 * Turns each cell of a category dataset into a separate 3D box in a ChartWorld, one object per row
 * and column. The constructor fetches one paint per row and calls buildRow for each. buildRow
 * scales axis locations by 200 to get each box's x center, its height and the row's depth.
 * buildColumnValues then wraps the eight-corner box from buildValue in an Object3d at that depth.
 */
package com.alvator.chart2;

import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;
import com.alvator.limn.chart.ChartWorld;
import com.alvator.limn.chart.IAxisValues;

import java.util.Iterator;
import java.util.List;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;

public class
LimnColumnValues
{
	public				
	LimnColumnValues(LimnPlotJ  plot,  
							ChartWorld  world,
							DatasetHolder  dataholder)
	{
		m_Plot = plot;
		m_World = world;
		m_DatasetHolder = dataholder;
		
		m_Dataset = (CategoryDataset)m_DatasetHolder.getDataset();
		
		int rows = m_Dataset.getRowCount();
		
		m_Paints = m_Plot.getPaints(rows);
		
		for (int i = 0; i < rows; ++i)
			buildRow(i);
	}
	
	private void
	buildRow(int  rowno)
	{
		Comparable row = m_Dataset.getRowKey(rowno);
		List values = m_Dataset.getColumnKeys();
		Iterator itr = values.iterator();
		int no = 0;
		IAxisValues x = m_World.getBottomLeftAxisValues();
		IAxisValues y = m_World.getLeftAxisValues();
		IAxisValues z = m_World.getBottomRightAxisValues();
		
		int zLoc = (int)(200.0 * z.getLocation(row));
		int zLen = (int)(200.0 * z.getStepSize());
		// Box width comes from the column step and box depth from the row step, and each is later
		// reduced by a fifth on both sides.
		int xLen = (int)(200.0 * x.getStepSize());
		String id = "v." + rowno + ".";
		
		while (itr.hasNext())
		{
			Comparable column = (Comparable)itr.next();
			int xLoc = (int)(200.0 * x.getLocation(column));
			
			try
			{
				Number value = m_Dataset.getValue(row, column);
				double size = 0.0;
				
				if (value != null)
					size = 200.0 * y.getLocation(value);
					
				// Ids run v.<row>.0, v.<row>.1 and so on. A null value still builds a zero-height
				// box, while an unknown key skips the column without using up an id.
				buildColumnValues(id + no++, size, xLoc, xLen, zLoc, zLen,
											m_Paints[rowno]);
			}
			catch (UnknownKeyException e)
			{
			}
		}
	}
	
	public void
	buildColumnValues(String  id,  double  yValue,  int  xLocation,  
									int  xLength,  int  zLocation,
									int  zLength,  ShadedColor  color)
	{
		// This is integer division: a zLength of 50 gives a depth of 10, so the box spans z from
		// -15 to 15.
		Polyhedron poly = buildValue(yValue, zLength, zLength/5, 
												xLocation, xLength, xLength/5, color);
		Value value = new Value(m_World, new Point3d(0.0, 0.0, (double)zLocation), 
										new Angle3d(), poly);
		
		value.setId(id);
	}
	
	private static class Value
	extends		Object3d
	{
		public
		Value(World  container,  Point3d  location,  Angle3d  rotation,
															Polyhedron  polyhedron)
		{
			super(container, location, rotation);
			
			setPolyhedron(polyhedron, new Point3d(1.0, 1.0, 1.0));
		}
	}
	
	public static Polyhedron
	buildValue(double  yValue,  int  zLength,  int depth,  int xCenter, 
								int  xLength,  int  thickness,
								ShadedColor  paint)
	{
		int len = 8;
		double width = zLength/2.0;
		double[] x = new double[len];
		// For example, with xLength 40, xCenter 100 and thickness 8, the left face sits at 88 and
		// the right face at 112; integer division truncates odd lengths.
		double x1 = -xLength/2 + xCenter + thickness;
		
		x[3] = x1;
		x[2] = x1;
		x[1] = x1;
		x[0] = x1;
		x1 = xLength/2 + xCenter - thickness;
		x[7] = x1;
		x[6] = x1;
		x[5] = x1;
		x[4] = x1;
		
		// Corners 0-3 and 4-7 repeat the same base, top, top, base profile at the two x faces.
		double[] y = new double[len];
		
		y[0] = 0.0;
		y[1] = yValue;
		y[2] = yValue;
		y[3] = 0.0;
		y[4] = 0.0;
		y[5] = yValue;
		y[6] = yValue;
		y[7] = 0.0;
		
		double zLoc1 = width - depth;
		double zLoc2 = -width + depth;
		double[] z = new double[len];

		z[0] = zLoc1;
		z[1] = zLoc1;
		z[2] = zLoc2;
		z[3] = zLoc2;
		z[4] = zLoc1;
		z[5] = zLoc1;
		z[6] = zLoc2;
		z[7] = zLoc2;
		
		ArrayOf3dPoints points = new ArrayOf3dPoints(x, y, z, len);
		
		final int NO_POLYGONS = 6;
		IndexingPolygon[] polygons = new IndexingPolygon[NO_POLYGONS];
		
		// Faces 0-3 are the front, top, back and base; faces 4 and 5 are the two end faces, with
		// their corners listed in opposite orders.
		polygons[0] = new RenderedPolygon(new int[] {0, 1, 5, 4}, paint);
		polygons[1] = new RenderedPolygon(new int[] {1, 2, 6, 5}, paint);
		polygons[2] = new RenderedPolygon(new int[] {2, 3, 7, 6}, paint);
		polygons[3] = new RenderedPolygon(new int[] {3, 0, 4, 7}, paint);
		polygons[4] = new RenderedPolygon(new int[] {2, 1, 0, 3}, paint);
		polygons[5] = new RenderedPolygon(new int[] {4, 5, 6, 7}, paint);
		
		return 	new Polyhedron(points, polygons);
	}
	
	private LimnPlotJ							m_Plot;
	private ChartWorld						m_World;
	private DatasetHolder					m_DatasetHolder;
	private CategoryDataset					m_Dataset;
	private ShadedColor[]						m_Paints;
}
