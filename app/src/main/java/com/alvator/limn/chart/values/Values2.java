/*
 * Builds nine 3d value objects from ten random heights and places them in the world, each object
 * joining one value to the next. The constructor does all the work and keeps no state of its own.
 */
package com.alvator.limn.chart.values;

import com.alvator.limn.Angle3d;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.Primitives;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

/**
 * Creates a row of 3d value objects from random values
 */
class Values2
{ 
    public Values2( World world,
                    Point3d origin,
                    Angle3d rotation,
                    ShadedColor color )
    {
        // Get some random values

        double[] values = new double[10];
        
        // Each value lies between 10 and just under 90.
        for ( int i = 0; i < values.length; i++ )
            values[i] = 10 + 80.0 * Math.random();
        
        // Make a set of 3d value objects, each joining two neighbouring values

        int values_z = 0;
        
        // The loop stops one short of the end so that values[i+1] stays in bounds, which means ten
        // values give nine objects.
        for ( int i = 0; i < values.length - 1; i++ )
        {
            Polyhedron value = Primitives.buildValue( values[i],
                                                values[i+1],
                                                20, 20,
                                                values_z, 20,
                                                color );
        
            new Value( world, origin, rotation, value );
            
            // Each later object gets a z offset 20 greater than the one before, so the objects
            // receive 0, 20, and so on up to 160.
            values_z += 20;
        }
    }
    
    /**
     * 3d values
     */

    private static class Value
        extends Object3d
    {
        public Value( World world,
                       Point3d origin,
                       Angle3d rotation,
                       Polyhedron polyhedron )
        {
            super( world, origin, rotation );
    
            setPolyhedron( polyhedron, new Point3d( 1.0, 1.0, 1.0 ) );
        }
    }
}
