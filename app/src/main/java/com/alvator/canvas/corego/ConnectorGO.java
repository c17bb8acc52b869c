/*
 * Base for a line drawn between two GOs, with each end held as a Connection whose current position
 * supplies the line's points. setStart and setStop attach an end and link the target to this GO
 * with a Repaints relationship tagged start or stop. They also add a Connects relationship between
 * the models when both exist, or between the GOs otherwise. setProperty with the points key fills
 * m_Points, and addInwardEdge rebuilds the ends from tagged Repaints links using those stored
 * points, so the property must be set first.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.Geometry;
import com.alvator.canvas.geometry.RectangleEx;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class ConnectorGO extends GO {

    public abstract String getTypeName();

    public abstract Point snapToEdge(Point aPoint);

    /**
     * Snapping uses the same bounding box as painting.
     */
    public RectangleEx getSnapRect() {
       return getPaintRect();
    }

    public Relationship createModel(Node start, Node stop) {
       return null;
    }

    /**
     * Points outside the paint rectangle grown by CONTAINS_DISTANCE are rejected before any
     * segment distance is measured; any failure, such as an unset end, counts as a miss.
     */
    public boolean contains(Point aPoint) {
        try {
            // Check if even in the rectangle of our selected area
            if (!getPaintRect().grow(CONTAINS_DISTANCE).contains(aPoint))
                return false;

            return lineContains(aPoint);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
      * Less fussy than contains - used for selecting a connection from the middle of
      * a line segment - doesn't check to see if it's in the paintrect
      */
     protected boolean lineContains(Point aPoint) {
         Point[] points = getPoints();
         
         // With fewer than two points there is no segment, so the result is false.
         for(int i = 0; i < points.length - 1; i++){
             double distance = Geometry.distanceToLineInclusive(points[i], points[i + 1], aPoint);
             if (distance <= CONTAINS_DISTANCE)
                return true;
         }
 
         return false;    
     }

     /**
      * Bounding box of all the points, which needs at least two. normalize orders the corners
      * taken from the first two, the loop widens the box for the rest, and grow(1) adds one pixel.
      */
     public RectangleEx getPaintRect() {
        Point[] points = getPoints();
        RectangleEx paintRect = new RectangleEx(points[0].x, points[0].y, points[1].x, points[1].y);
        paintRect.normalize();
        for(int i = 2; i < points.length; i++) {
            Point point = points[i];
            if (paintRect.left > point.x) paintRect.left = point.x;
            if (paintRect.top > point.y) paintRect.top = point.y;
            if (paintRect.right < point.x) paintRect.right = point.x;
            if (paintRect.bottom < point.y) paintRect.bottom = point.y;
        }
        return paintRect.grow(1);
    }

    public GO getStartGO() {
        return m_Start.getGO();
    }

    public GO getStopGO() {
        return m_Stop.getGO();
    }
    
    public Connection getStart() {
        return m_Start;
    }
    
    public Connection getStop() {
        return m_Stop;
    }
    
    /**
     * A target that is itself a connector gets a MovingConnection, which tracks a position along
     * that connector's segments instead of a rectangle ratio.
     */
    public void setStart(GO to, Point aPoint) {
        if (to instanceof ConnectorGO) {
            m_Start = new MovingConnection((ConnectorGO) to );
        } else {
            m_Start = new Connection(to);
        }
        m_Start.setPoint(aPoint);
        // The start tag tells buildInwardEdgeConnector which end this link restores.
        to.connectTo(this, RelType.Repaints).setUserProperty("start", "true");
        Node model = getModel();
        Node gmodel = to.getModel();
        // Models are linked when both sides have one; otherwise the Connects link falls back to
        // the GOs themselves.
        if ( model != null && gmodel != null) {
            gmodel.connectTo( model, RelType.Connects);
        } else {
            to.connectTo(this, RelType.Connects);
        }

    }


    /**
     * Mirror of setStart for the other end, tagging the Repaints link as stop.
     */
    public void setStop(GO to, Point aPoint) {
        if (to instanceof ConnectorGO) {
            m_Stop =  new MovingConnection((ConnectorGO) to );
        } else {
            m_Stop = new Connection(to);
        }
        m_Stop.setPoint(aPoint);
        to.connectTo(this, RelType.Repaints).setUserProperty("stop", "true");
        Node model = getModel();
        Node gmodel = to.getModel();
        if ( model != null && gmodel != null) {
            gmodel.connectTo( model, RelType.Connects);
        } else {
            to.connectTo(this, RelType.Connects);
        }
    }
    
    /**
     * Moves each coordinate of point onto aligned when it lies less than the grid step of 5 away;
     * x 103 against 100 becomes 100, while x 105 stays.
     */
    protected void alignPoint(Point point, Point aligned){
        if(Math.abs(aligned.x - point.x) < GRIDSIZE.x)
            point.x = aligned.x;

        if(Math.abs(aligned.y - point.y) < GRIDSIZE.y)
            point.y = aligned.y;
    }
        

    /**
     * Stores the points under the points key as (x,y) pairs with no separators between them, such
     * as (10,20)(30,40).
     */
    public Map<String,String> getProperties() {
    	Map<String,String> properties = super.getProperties();
        StringBuffer pointsText = new StringBuffer();
        Point[] points = getPoints();
        for(int i = 0; i < points.length; i++) {
            pointsText.append("(");
            pointsText.append(points[i].x);
            pointsText.append(",");
            pointsText.append(points[i].y);
            pointsText.append(")");
        }    

        properties.put(POINTS, pointsText.toString());
        return properties;            
    }

    public void setProperty(String property, String value) {
        try {
            if (property.equals(POINTS)) {
                List<Point> pointList = new ArrayList<Point>();
                // Parentheses, commas and whitespace all split tokens, so the values are read as
                // consecutive x,y integer pairs. An odd count or a non-number throws, is caught
                // below, and leaves m_Points unchanged.
                StringTokenizer tokens = new StringTokenizer(value, " \n\t(),", false);
                while (tokens.hasMoreElements()) {
                    int x = Integer.parseInt((String) tokens.nextElement());
                    int y = Integer.parseInt((String) tokens.nextElement());

                    pointList.add(new Point(x, y));
                }
                m_Points = new Point[pointList.size()];
                pointList.toArray(m_Points);
            } else {
                super.setProperty(property, value);
            }
        } catch (Throwable t) {
            System.out.println("ConnectorGO setProperty " + property + "=" + value + " " + t);
        }
    }
    
    /**
     * Empty hooks for drawing end decorations.
     */
    protected void drawStartEnd(Graphics2D gc) {
    	
    }
    
    protected void drawStopEnd(Graphics2D gc) {
    	
    }

    public void addInwardEdge(Relationship rel) {
    	super.addInwardEdge(rel);
    	buildInwardEdgeConnector(rel);
    }

    /**
     * Only Repaints links tagged start or stop rebuild an end, placed at the first or last stored
     * point. m_Points must already hold those points, because the initial array holds nulls.
     */
    protected void buildInwardEdgeConnector(Relationship rel) {
        if (rel.getRelType() == RelType.Repaints) {
            if (rel.getUserProperty("start") != null) {
                GO origin = (GO) rel.getOrigin();
                if(origin instanceof ConnectorGO)
                   m_Start = new MovingConnection((ConnectorGO) origin);
                else
                    m_Start = new Connection(origin);
                
                m_Start.setPoint(m_Points[0]);
            } else if (rel.getUserProperty("stop") != null) {
                GO origin = (GO) rel.getOrigin();
                if(origin instanceof ConnectorGO)
                    m_Stop = new MovingConnection((ConnectorGO) origin);
                else
                    m_Stop = new Connection(origin);
                
                m_Stop.setPoint(m_Points[m_Points.length - 1]);
            }
        }
    }

    /**
     * Reads one (x,y) pair in the format written by toString(Point).
     */
    protected Point parsePoint(String put) {
        StringTokenizer tokens = new StringTokenizer(put, "(),", false);
        int x = Integer.parseInt((String) tokens.nextElement());
        int y = Integer.parseInt((String) tokens.nextElement());
        
        return new Point(x,y);
    }

    protected String toString(Point aPoint) {
        return "(" + aPoint.x + "," + aPoint.y + ")";
    }
    

    
    /**
     * Returns two points, start then stop, from the current connection positions, so both ends
     * must be set.
     */
    protected Point[] getPoints(){
        Point[] points = new Point[2];
        points[0] = m_Start.getPoint();
        points[1] = m_Stop.getPoint();
        return points;
    }
    
    /**
     * Points parsed from the points property; buildInwardEdgeConnector reads them.
     */
    protected Point m_Points[] = new Point[2];

    protected Connection m_Start;
    protected Connection m_Stop;
    /**
     * Pixel tolerance for hit-testing a line.
     */
    static final int CONTAINS_DISTANCE = 5;

    static final Point GRIDSIZE = new Point(5, 5);

    protected static final String POINTS = "points";
}
