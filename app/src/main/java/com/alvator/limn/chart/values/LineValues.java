/*
 * Builds a line series as a solid ribbon. Each value becomes a rectangular cross-section centered
 * on the value, thickness tall and width deep, with sections interval apart along x. Consecutive
 * sections are joined by four faces, and both ends are capped. The constructor fills ten random
 * values from 10 up to but not including 90 and uses 20 for width, thickness and interval.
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

public class LineValues extends Object3d
{

	public LineValues (String id, World parentWorld, Point3d location, Angle3d angle, ShadedColor color)
	{
		super(parentWorld, location, angle);
		
		// The data is random, so each object built shows a different series.
		double[] data = new double[10];
		for (int i = 0; i < data.length; ++i)
			data[i] = 10 + Math.random() * 80;
		Polyhedron polyhedron = renderedValue(data, 20, 20, 20, color);
		polyhedron.setId(id);
		setPolyhedron(polyhedron, new Point3d(1,1,1));
	}

	public static Polyhedron renderedValue (double[] rows, int width, int thickness, int interval, ShadedColor color)
	{
		int count = 4 * rows.length;
		double[] x = new double[count];
		double[] y = new double[count];
		double[] z = new double[count];

		int offset = 0;
		double ypos = thickness/2d;
		double zpos = width/2d;
		for (int row = 0; row < rows.length; ++row)
		{
			int base = row * 4;
			x[base] = offset;
			x[base + 1] = offset;
			x[base + 2] = offset;
			x[base + 3] = offset;
			offset += interval;
			// Unlike an area, the lower edge follows the value too: a value of 50 with thickness
			// 20 spans y = 40 to 60.
			y[base] = rows[row] - ypos;
			y[base + 1] = rows[row] + ypos;
			y[base + 2] = rows[row] + ypos;
			y[base + 3] = rows[row] - ypos;
			z[base] = zpos;
			z[base + 1] = zpos;
			z[base + 2] = -zpos;
			z[base + 3] = -zpos;
		}

		ArrayOf3dPoints vertices = new ArrayOf3dPoints(x, y, z, count);
		// Four faces per gap plus two caps. At least one value is needed, since an empty array
		// makes this length -2.
		IndexingPolygon[] faces = new IndexingPolygon[4 * (rows.length - 1) + 2];
		for (int row = 0; row < (rows.length - 1); ++row)
		{
			int base = row * 4;
			// base+4 to base+7 are the matching corners of the next section, so these four faces
			// bridge section row and row+1.
			faces[base] = new RenderedPolygon(base + "-0", new int[] { base, base + 1, base + 5, base + 4 }, color);
			faces[base + 1] = new RenderedPolygon(base + "-1", new int[] { base + 1, base + 2, base + 6, base + 5 }, color);
			faces[base + 2] = new RenderedPolygon(base + "-2", new int[] { base + 2, base + 3, base + 7, base + 6 }, color);
			faces[base + 3] = new RenderedPolygon(base + "-3", new int[] { base + 3, base, base + 4, base + 7 }, color);
		}

		//---- end caps
		faces[faces.length - 2] = new RenderedPolygon("start", new int[] { 0, 3, 2, 1 }, color);
		// The end cap reuses the last section's four vertices, count-4 to count-1.
		faces[faces.length - 1] = new RenderedPolygon("end", new int[] { count - 1, count - 4, count - 3, count - 2 }, color);

		return new Polyhedron(vertices, faces);
	}

}
