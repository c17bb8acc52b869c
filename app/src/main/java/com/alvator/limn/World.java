package com.alvator.limn;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the objects of a scene and the direction the light comes from.
 */
public class World
{
	public World()
	{
	}

	/**
	 * Called by Object3d's constructor.
	 */
	public void add(Object3d object)
	{
		m_Objects.add(object);
	}

	public void remove(Object3d object)
	{
		m_Objects.remove(object);
	}

	/**
	 * Adds every object of the world to the list.
	 */
	public void getObjects(List<Object3d> result)
	{
		result.addAll(m_Objects);
	}

	/**
	 * Unit vector, in world coordinates, pointing toward the light.
	 */
	public Point3d getLight()
	{
		return m_Light;
	}

	public void setLight(Point3d light)
	{
		double len = light.length();
		m_Light = (len == 0) ? light : new Point3d(light.x / len, light.y / len, light.z / len);
	}

	private final List<Object3d> m_Objects = new ArrayList<Object3d>();
	private Point3d m_Light = new Point3d(0.4242640687, 0.5656854249, 0.7071067812);
}
