/*
 * Connector that carries data from an Out port of one InOutGO to an In port of another. Each end
 * is held as a LabelConnection to its port and is marked on the node's Repaints relationship with
 * a "start" or "stop" property. buildInwardEdgeConnector reads that mark to rebuild the ends from
 * the first and last polyline points. Schema and parameter requests pass to the start node. An
 * optional text label, stored in Input_Test, exists only while that text is non-empty, and its
 * position is kept as an offset from a moving anchor.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.StringUtil;
import com.alvator.awt.TextBlock;
import com.alvator.canvas.corego.GO;
import com.alvator.canvas.corego.MovingConnection;
import com.alvator.canvas.corego.PolylineConnectorGO;
import com.alvator.canvas.geometry.Geometry;
import com.alvator.canvas.geometry.RectangleEx;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;

import java.awt.Point;

public class DataFlowGO
    extends PolylineConnectorGO
{
    // Properties
    
    public String getTypeName()
    {
        return "DataFlowGO";
    }

    public void setStart(GO n, Point p)
    {
        // The point must lie on an Out port of the node; otherwise a RuntimeException is thrown
        // before any connection is made.
        InOutGO go = (InOutGO)n;
        InOutGO.Out out = go.getOut(p);
        if (out == null) {
            throw new RuntimeException("DataFlowGO.NO_OUTWARD");
        }
        m_Start = new LabelConnection(go, out);
        // The "start" mark on this Repaints relationship lets buildInwardEdgeConnector tell this
        // end from the stop end when it rebuilds the connector.
        n.connectTo(this, RelType.Repaints).setUserProperty("start", "true");
        m_Start.setPoint(p);
    }
    
    public void setStop(GO n, Point p)
    {
        InOutGO go = (InOutGO)n;
        InOutGO.In in = go.getIn(p);
        if (in == null) {
            throw new RuntimeException("DataFlowGO.NO_INWARD");
        }
        m_Stop = new LabelConnection(go, in);
        n.connectTo(this, RelType.Repaints).setUserProperty("stop", "true");
        m_Stop.setPoint(p);
    }
    
    public InOutGO.IOBase getStartIO()
    {
        // Requires m_Start to be a LabelConnection, as created by setStart and
        // buildInwardEdgeConnector.
        return ((LabelConnection)m_Start).getIOBase();
    }
    
    public InOutGO.IOBase getStopIO()
    {
        return ((LabelConnection)m_Stop).getIOBase();
    }
    
    public void buildParameters(ArgumentMap pm)
    {
        InOutGO go = (InOutGO)getStartGO();
        go.buildParameters(pm);
    }
    
    public DataSchema getSchema()
    {
        DataSchema sch = ((InOutGO)getStartGO()).getSchema(); // get schema from source
        if (sch == null) {
            System.out.println("DataFlowGO has null schema from " + getStartGO());
        }
        return sch;
    }

    protected void buildInwardEdgeConnector(Relationship edge)
    {
        // Only Repaints edges mark flow ends. The start port is found at the first point of
        // m_Points and the stop port at the last point, so the points must be set before this
        // runs.
        if (edge.getRelType() == RelType.Repaints) {
            if (edge.getUserProperty("start") != null) {
                InOutGO go = (InOutGO)edge.getOrigin();
                InOutGO.Out out = go.getOut(m_Points[0]);
                m_Start = new LabelConnection(go, out);
                m_Start.setPoint(m_Points[0]);
            } else if (edge.getUserProperty("stop") != null) {
                InOutGO go = (InOutGO)edge.getOrigin();
                InOutGO.In in = go.getIn(m_Points[m_Points.length-1]);
                m_Stop = new LabelConnection(go, in);
                m_Stop.setPoint(m_Points[m_Points.length-1]);
            }
        }
    }
    
    /* Label Handling */
    
    public void setText(String s)
    {
      setUserProperty("Input_Test", s);
    }
    
    public String getText()
    {
      return getUserProperty("Input_Test");
    }
    
    public void checkLabel()
    {
      // When text appears, this creates the label anchor with an initial offset of (10,10); when
      // the text becomes empty, it drops both. After any property change, m_Label is therefore
      // non-null exactly when the text is non-empty.
      if (StringUtil.notEmpty(getText())) {
        if (m_Label == null) {
          m_Label = new MovingConnection(this);
          m_LabelPoint = new Point(10, 10);
        }
      } else if (m_Label != null) {
        m_Label = null;
        m_LabelPoint = null;
      }
    }
    
    public void setUserProperty(String name, String value)
    {
      // Every property change rechecks the label, so setText adds or removes it.
      super.setUserProperty(name, value);
      checkLabel();
    }
    
    public TextBlock getLabelTextBlock()
    {
      TextBlock text = new TextBlock();
      text.update(getText());
      return text;
    }
    
    public Point getLabelPoint()
    {
      // Requires a label, that is, non-empty text. The stored offset is added to the current
      // anchor, so the label follows the anchor as it moves.
      Point other = m_Label.getPoint();
      return new Point(m_LabelPoint.x + other.x,
                       m_LabelPoint.y + other.y);
    }
        
    public void setLabelPoint(Point loc)
    {
      Point other = m_Label.getPoint();
      // Keep the label within RADIUS of its anchor point.
      if (Geometry.distanceBetweenPoints(other, loc) > RADIUS) {
        // A point farther than RADIUS is replaced by the closest point on the ellipse bounded by
        // the anchor rectangle grown by RADIUS.
        loc = Geometry.closestPointOnEllipse(new RectangleEx(other).grow(RADIUS), loc);
      }
      // Example: with anchor (100,100) and loc (130,120), the distance is about 36, which is
      // within 50, so the offset (30,20) is stored. getLabelPoint then returns (130,120) until the
      // anchor moves.
      m_LabelPoint = new Point(loc.x - other.x, loc.y - other.y);
    }
    
    public Boolean isLabel()
    {
      if (m_Label != null) {
        return true;
      } else {
      return false;
      }
    }
    
    /* Data */
    
    public MovingConnection m_Label;
    /**
     * Offset of the label from its anchor rather than an absolute position; null whenever there is
     * no label.
     */
    public Point m_LabelPoint;
    
    // Static
    
    private static final int RADIUS = 50;
}
