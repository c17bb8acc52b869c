/*
 * Builds an area series as one solid. Each value becomes a rectangular cross-section standing from
 * y = 0 up to the value, sections lie interval apart along x, and each neighboring pair is joined
 * by four faces, with caps closing both ends. The constructor uses width 20 and interval 20 and
 * attaches the solid under the given id.
 */
package com.alvator.limn.chart.values;

import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

public class AreaValues extends Object3d
{

	public AreaValues( String id, World parentWorld, 
	                   Point3d location, Angle3d angle, 
	                   ShadedColor color, double[] data )
	{
		super(parentWorld, location, angle);
		
		Polyhedron polyhedron = renderedValue(data, 20, 20, color);
		polyhedron.setId(id);
		setPolyhedron(polyhedron, new Point3d(1,1,1));
	}

	public static Polyhedron renderedValue (double[] rows, int width, int interval, ShadedColor color)
	{
		int count = 4 * rows.length;
		double[] x = new double[count];
		double[] y = new double[count];
		double[] z = new double[count];

		int offset = 0;
		double ypos = width/2d;
		for (int row = 0; row < rows.length; ++row)
		{
			// Each section's vertices go bottom-front, top-front, top-back, bottom-back, at z =
			// +width/2 and -width/2; the face indices below depend on this order.
			int base = row * 4;
			x[base] = offset;
			x[base + 1] = offset;
			x[base + 2] = offset;
			x[base + 3] = offset;
			offset += interval;
			y[base] = 0;
			y[base + 1] = rows[row];
			y[base + 2] = rows[row];
			y[base + 3] = 0;
			z[base] = ypos;
			z[base + 1] = ypos;
			z[base + 2] = -ypos;
			z[base + 3] = -ypos;
		}

		ArrayOf3dPoints vertices = new ArrayOf3dPoints(x, y, z, count);
		// Four faces per gap plus two caps, so three values give 12 vertices and 10 faces. At
		// least one value is needed, because an empty array makes this length -2.
		IndexingPolygon[] faces = new IndexingPolygon[4 * (rows.length - 1) + 2];
		for (int row = 0; row < (rows.length - 1); ++row)
		{
			int base = row * 4;
			// Indices base+4 to base+7 are the same corners in the next section, so faces base to
			// base+3 join section row to row+1.
			faces[base] = new RenderedPolygon(base + "-0", new int[] { base, base + 1, base + 5, base + 4 }, color);
			faces[base + 1] = new RenderedPolygon(base + "-1", new int[] { base + 1, base + 2, base + 6, base + 5 }, color);
			faces[base + 2] = new RenderedPolygon(base + "-2", new int[] { base + 2, base + 3, base + 7, base + 6 }, color);
			faces[base + 3] = new RenderedPolygon(base + "-3", new int[] { base + 3, base, base + 4, base + 7 }, color);
		}

		//---- end caps
		faces[faces.length - 2] = new RenderedPolygon("start", new int[] { 0, 3, 2, 1 }, color);
		faces[faces.length - 1] = new RenderedPolygon("end", new int[] { count - 1, count - 4, count - 3, count - 2 }, color);

		return new Polyhedron(vertices, faces);
	}

}
