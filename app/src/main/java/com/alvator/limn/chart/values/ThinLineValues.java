/*
 * Builds a line series from ten random values, from 10 up to but not including 90, using
 * LineValues' ribbon geometry with thickness 5 instead of 20, so the ribbon is 5 units tall around
 * each value while width and interval stay 20.
 */
package com.alvator.limn.chart.values;

import com.alvator.limn.Angle3d;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

public class ThinLineValues extends Object3d
{

	public ThinLineValues (String id, World parentWorld, Point3d location, Angle3d angle, ShadedColor color)
	{
		super(parentWorld, location, angle);
		
		double[] data = new double[10];
		for (int i = 0; i < data.length; ++i)
			data[i] = 10 + Math.random() * 80;
		Polyhedron polyhedron = LineValues.renderedValue(data, 20, 5, 20, color);
		polyhedron.setId(id);
		setPolyhedron(polyhedron, new Point3d(1,1,1));
	}

}
