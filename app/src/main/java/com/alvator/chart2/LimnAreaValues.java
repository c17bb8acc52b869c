/*
 * Turns each row of a category dataset into one 3D strip object in a ChartWorld. The constructor
 * fetches one paint per row and calls buildRow for each. buildRow maps column keys to x, values to
 * heights and the row key to depth through three world axes, all scaled by 200. buildColumnValues
 * then wraps the polyhedron from renderedValue in an Object3d placed at the row's depth.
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

import java.util.List;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;

/**
 * Builds 3D area values for a plot.  Each row of the dataset becomes one
 * strip joining the values of its columns, with a depth inset of 1/5 of
 * the row step size on each side.
 * <p>
 * Different colors are used for each row.
 * 
 @see	LimnColumnValues, LimnPlotJ
 */
public class
LimnAreaValues
{
	public				
	LimnAreaValues(LimnPlotJ  plot,  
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
		List<Comparable> topAxisValues = m_Dataset.getColumnKeys();
		int no = 0;
		IAxisValues leftAxis = m_World.getBottomLeftAxisValues();
		IAxisValues topAxis = m_World.getLeftAxisValues();
		IAxisValues rowAxis = m_World.getBottomRightAxisValues();
		
		// Axis locations are scaled by 200 into world units; for example, a row location of 0.5
		// and a step of 0.25 give z = 100 and zLen = 50.
		int z = (int)(200.0 * rowAxis.getLocation(row));
		int zLen = (int)(200.0 * rowAxis.getStepSize());
		// no is never incremented, so every strip id ends in .0, for example "v.2.0" for row 2.
		String id = "v." + rowno + ".";
		
		double[] zValues = new double[topAxisValues.size()];
		double[] xValues = new double[topAxisValues.size()];
		
		for (int i = 0; i < zValues.length; ++i)
		{
			Comparable column = topAxisValues.get(i);
			int x = (int)(200.0 * leftAxis.getLocation(column));
			
			xValues[i] = x;
			
			try
			{
				Number value = m_Dataset.getValue(row, column);
				
				// Null or unknown cells keep height 0, so the strip drops to the base there.
				if (value != null)
					zValues[i] = 200.0 * topAxis.getLocation(value);
			}
			catch (UnknownKeyException e)
			{
			}
		}
		
		buildColumnValues(id + no, zValues, xValues, z, zLen, m_Paints[rowno]);
	}
	
	public void
	buildColumnValues(String  id,  double[]  zValues,  double[]  xLocations,  
									double  z,  double  zLength,  ShadedColor  color)
	{
		
		// With zLen 50 the inset is 10, so the strip spans z from -15 to 15 around the row's
		// depth.
		Polyhedron poly = renderedValue(zValues, zLength, zLength/5.0, 
													xLocations, color);
		
		Value value = new Value(m_World, new Point3d(0.0, 0.0, z), 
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
	renderedValue(double[]  zValues,  double  zLength,  double depth,
											double[]  xLocations,   ShadedColor  paint)
	{
  		// Each column contributes four corners: base and top at the front edge, then top and base
  		// at the back.
  		int len = 4 * zValues.length;
		double[] x = new double[len];
		double[] y = new double[len];
		double[] z = new double[len];
		double width = zLength/2.0;
		double zLoc1 = width - depth;
		double zLoc2 = -width + depth;
		int i;
		
		for (i = 0; i < zValues.length; ++i)
		{
			int n = i * 4;
			
			x[n+0] = xLocations[i];
			x[n+1] = xLocations[i];
			x[n+2] = xLocations[i];
			x[n+3] = xLocations[i];
			
			y[n+0] = 0.0;
			y[n+1] = zValues[i];
			y[n+2] = zValues[i];
			y[n+3] = 0.0;
			
			z[n+0] = zLoc1;
			z[n+1] = zLoc1;
			z[n+2] = zLoc2;
			z[n+3] = zLoc2;

		}

		ArrayOf3dPoints points = new ArrayOf3dPoints(x, y, z, len);
		
		// There are four quads per gap between columns plus two end caps; for example, 3 columns
		// give 12 points and 4*2+2 = 10 polygons.
		i = len - 2;
		IndexingPolygon[] polygons = new IndexingPolygon[i];
		
		for (i = 0; i < zValues.length-1; ++i)
		{
			int  n = i * 4;
			
			// The four quads join column i to column i+1 along the front, top, back and base.
			polygons[n+0] = new RenderedPolygon(n + "-0", 
									new int[] {n+0, n+1, n+5, n+4}, paint);
			polygons[n+1] = new RenderedPolygon(n + "-1", 
									new int[] {n+1, n+2, n+6, n+5}, paint);
			polygons[n+2] = new RenderedPolygon(n + "-2", 
									new int[] {n+2, n+3, n+7, n+6}, paint);
			polygons[n+3] = new RenderedPolygon(n + "-3", 
									new int[] {n+3, n+0, n+4, n+7}, paint);
		}
		
		i = len - 4;
		// The caps close the cross-sections of the first and last columns and fill the last two
		// slots.
		polygons[i++] = new RenderedPolygon("start", new int[] {0, 3, 2, 1}, paint);
		polygons[i++] = new RenderedPolygon("end", new int[] {len-1, len-4, len-3, len-2}, paint);
		
		return 	new Polyhedron(points, polygons);
	}
	
	private LimnPlotJ							m_Plot;
	private ChartWorld						m_World;
	private DatasetHolder					m_DatasetHolder;
	private CategoryDataset					m_Dataset;
	private ShadedColor[]						m_Paints;
}
