/*
 * Holds a mutable triple of angles, in radians judging by toString converting each to degrees,
 * with copy and difference constructors and in-place arithmetic (scale, negate, add, scaled add)
 * that changes this object rather than returning a new one.
 */
package com.alvator.limn;

public class Angle3d
{
	public Angle3d( double ax, double ay, double az )
	{
		x = ax;
		y = ay;
		z = az;
	}

	public Angle3d()
	{
		x = y = z = 0;
	}

	/**
	 * Each axis is to minus from, so adding the result back to from gives to.
	 */
	public Angle3d(Angle3d from, Angle3d to)	/* differential in angle */
	{
		x = to.x - from.x;
		y = to.y - from.y;
		z = to.z - from.z;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		// Converts radians to degrees and truncates toward zero, e.g. PI/4 prints 45 and a value
		// of -0.9 degrees prints 0.
		sb.append( (int)(180.0*x/Math.PI));
		sb.append(",");
		sb.append( (int)(180.0*y/Math.PI));
		sb.append(",");
		sb.append( (int)(180.0*z/Math.PI));
		sb.append(")");

		return sb.toString();
	}

	public Angle3d makeClone()
	{
		return new Angle3d(x,y,z);
	}

	public Angle3d(Angle3d cloneMe)
	{
		x = cloneMe.x;
		y = cloneMe.y;
		z = cloneMe.z;
	}

	// Satisfy the hashcode-equal contract.
	public boolean equals( Object obj )
	{
		if( obj instanceof Angle3d )
		{
			Angle3d other = (Angle3d)obj;
			return ( other.x==x && other.y==y && other.z==z );
		}
		else
			return false;
	}

	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into +0.0, so angles that equals treats as equal (0.0 == -0.0)
		// also get the same hash.
		return ((Double)(x+0.0)).hashCode()^((Double)(y+0.0)).hashCode()^((Double)(z+0.0)).hashCode();
	}

	public void set(Angle3d copy)
	{
		x = copy.x;
		y = copy.y;
		z = copy.z;
	}

	public void set(double ax, double ay, double az )
	{
		x = ax;
		y = ay;
		z = az;
	}

	public void times( double d )
	{
		x *= d;
		y *= d;
		z *= d;
	}

	public void negate()
	{
		x = -x;
		y = -y;
		z = -z;
	}

	public void plus(Angle3d a)
	{
		x += a.x;
		y += a.y;
		z += a.z;
	}

	/**
	 * Scaled add, e.g. x=1, a.x=2 and scale=0.5 leave x=2.
	 */
	public void plus(Angle3d a, double scale)
	{
		x += a.x * scale;
		y += a.y * scale;
		z += a.z * scale;
	}

	public double x,y,z;
}
