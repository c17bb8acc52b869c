/*
 * Finds points along the straight segment between two screen points, given as a percentage of the
 * way from pt1 to pt2.
 */
package com.alvator.limn.face;

import java.awt.Point;

class Line
{
    public Line( Point point1, Point point2 )
    {
        pt1 = point1;
        pt2 = point2;
    }
    
    /**
     * For example, 50 percent from (0,0) to (10,4) gives (5,2).
     */
    public Point position( float percent )
    {
        int xdelta = pt2.x - pt1.x;
        int ydelta = pt2.y - pt1.y;
        
        return new Point( (int)(pt1.x + xdelta *percent / 100.0f ),
                          (int)(pt1.y + ydelta * percent / 100.0f ) );
    }
    
    public Point pt1;
    public Point pt2;
}
