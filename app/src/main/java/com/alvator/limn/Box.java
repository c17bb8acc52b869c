/*
 * Creates a world object shaped as a red shaded cube primitive, given a 20,20,20 point, and tags
 * it with the id.
 */
package com.alvator.limn;

public class Box extends Object3d
{

public Box( String id, World w, Point3d position, Angle3d orientation)
{
	super(w, position, orientation);
	setPolyhedron(Primitives.cube(new ShadedColor(220, 0, 0)), new Point3d( 20.0, 20.0, 20.0) );
	setId(id);
}
}
