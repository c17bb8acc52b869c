/*
 * An abstract rectangular canvas node with named input ports on the left and output ports on the
 * right. Its connections are DataFlowGO nodes found among its outgoing relationships and matched
 * to a port by identity. Subclasses add their ports in the constructor and supply getSchema;
 * schema and parameter building walk upstream by taking a flow's start node. Each port tip sits
 * outside the rectangle at a distance set from the width of its label in LABEL_FONT, and
 * snapToEdge, getIn and getOut pick the tip nearest to a point.
 */
package com.alvator.ensemble.canvas;

import com.alvator.awt.ITextHolder;
import com.alvator.canvas.corego.RectGO;
import com.alvator.canvas.geometry.Geometry;
import com.alvator.canvas.geometry.RectangleEx;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class InOutGO extends RectGO implements ITextHolder
{
  public InOutGO()
  {
    m_MinWidth = 60;
    m_MinHeight = 40;
    // The starting rectangle is 20 wider than the minimum width, which gives 80 by 40.
    m_Rect = new RectangleEx(0, 0, m_MinWidth + 20, m_MinHeight);
  }


  @Override
  public void setText(String text)
  {
    m_Text = text;
  }


  @Override
  public String getText()
  {
    return m_Text;
  }


  public abstract DataSchema getSchema();


  /**
   * The default adds nothing; subclasses override it to collect parameters from upstream.
   */
  public void buildParameters(ArgumentMap arguments)
  {
  }


  @Override
  public Point snapToEdge(Point pt)
  {
    // Ins are checked before Outs, and only a strictly smaller distance replaces the best so far,
    // so on a tie the earlier port wins. With no ports at all the result is null.
    double minDist = Double.MAX_VALUE, dist;
    Point result = null;
    for (In in : m_Ins)
    {
      Point pin = in.getTip();
      dist = Geometry.distanceBetweenPoints(pin, pt);
      if (dist < minDist)
      {
        minDist = dist;
        result = pin;
      }
    }
    for (Out out : m_Outs)
    {
      Point pout = out.getTip();
      dist = Geometry.distanceBetweenPoints(pout, pt);
      if (dist < minDist)
      {
        minDist = dist;
        result = pout;
      }
    }
    return result;
  }


  @Override
  public void buildDeleteSet(Set<Node> result)
  {
    // The membership check stops the recursion when flows lead back to this node. Every outgoing
    // DataFlowGO then adds itself and its own set through buildDeleteSet.
    if (result.contains(this))
      return;
    result.add(this);

    for (Relationship r : getOutRelationships())
    {
      Node n = r.getDestination();
      if (n instanceof DataFlowGO)
        n.buildDeleteSet(result);
    }
  }


  public In getIn(Point pt)
  {
    In p = null;
    // A null point skips the search, so the message is logged and null is returned. A node with no
    // In ports also returns null.
    if (pt != null)
    {
      double minDist = Double.MAX_VALUE;
      for (In in : m_Ins)
      {
        double dist = Geometry.distanceBetweenPoints(in.getTip(), pt);
        if (dist < minDist)
        {
          minDist = dist;
          p = in;
        }
      }
    }
    if (p == null)
      System.out.println("InOutGO getIn for " + this + " with pt " + pt
          + " returns null");

    return p;
  }


  public Out getOut(Point pt)
  {
    // Returns the Out whose tip is nearest to pt, or null when the node has no Out ports.
    double minDist = Double.MAX_VALUE;
    Out p = null;
    for (Out out : m_Outs)
    {
      double dist = Geometry.distanceBetweenPoints(out.getTip(), pt);
      if (dist < minDist)
      {
        minDist = dist;
        p = out;
      }
    }
    return p;
  }


  public In getIn(String id)
  {
    // Ids are matched exactly and the first match wins; null means no port has that id.
    for (int i = 0, count = m_Ins.size(); i < count; ++i)
    {
      In p = m_Ins.get(i);
      if (p.getId().equals(id))
        return p;
    }
    return null;
  }


  public Out getOut(String id)
  {
    for (int i = 0, count = m_Outs.size(); i < count; ++i)
    {
      Out p = m_Outs.get(i);
      if (p.getId().equals(id))
        return p;
    }
    return null;
  }


  public List<DataFlowGO> getFlowGOs(In in)
  {
    List<DataFlowGO> result = new ArrayList<DataFlowGO>();
    // Flows ending at an input port are also found among this node's outgoing relationships. A
    // flow belongs to the port when its stop IO is that same port object.
    for (Relationship r : getOutRelationships())
      if (r.getDestination() instanceof DataFlowGO)
      {
        DataFlowGO flow = (DataFlowGO) r.getDestination();
        if (flow.getStopIO() == in)
          result.add(flow);
      }
    return result;
  }


  public List<DataFlowGO> getFlowGOs(Out out)
  {
    List<DataFlowGO> result = new ArrayList<DataFlowGO>();
    for (Relationship r : getOutRelationships())
      if (r.getDestination() instanceof DataFlowGO)
      {
        DataFlowGO flow = (DataFlowGO) r.getDestination();
        // For an output port the flow's start IO is compared instead.
        if (flow.getStartIO() == out)
          result.add(flow);
      }
    return result;
  }


  @Override
  public Map<String, String> getProperties()
  {
    Map<String, String> props = super.getProperties();

    // A null text is left out of the map rather than stored.
    if (m_Text != null)
      props.put(TEXT, m_Text);
    // The fill colour is saved by its StandardColor name and restored with StandardColor.lookup.
    props.put(FILL, StandardColor.getColorName(m_FillColor));
    return props;
  }


  @Override
  public void setProperty(String name, String value)
  {
    if (name.equals(TEXT))
      m_Text = value;
    else if (name.equals(FILL))
      m_FillColor = StandardColor.lookup(value);
    else
      super.setProperty(name, value);
  }


  public Color getFillColor()
  {
    return m_FillColor;
  }


  public void setFillColor(Color c)
  {
    m_FillColor = c;
  }


  protected Color m_FillColor = StandardColor.WHEAT;

  protected List<In> m_Ins = new ArrayList<>();
  protected List<Out> m_Outs = new ArrayList<>();

  protected String m_Text;
  static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 10);

  protected static final int TEXT_HANDLE = 100;
  protected static final String TEXT = "text";
  protected static final String FILL = "fill";

  public int stringWidth(String s)
  {
    // Gives the pixel width of s in LABEL_FONT, rounded up, measured with a context that uses no
    // antialiasing and no fractional metrics.
    return (int) Math
        .ceil(LABEL_FONT.getStringBounds(s, FRC).getWidth());
  }


  public class In extends IOBase
  {
    public In(String id, double y)
    {
      super(id, y);
    }


    @Override
    public Point getTip()
    {
      RectangleEx bounds = getRect();

      // The In tip lies m_Width to the left of the rectangle's left edge, at fraction m_Y down its
      // height. For example, top 0, height 40 and m_Y 0.5 give y 20.
      return new Point(getRectGOLeft() - m_Width, (int) (bounds.top + bounds.height()
          * m_Y));
    }
  }


  public class Out extends IOBase
  {
    public Out(String id, double y)
    {
      super(id, y);
    }


    @Override
    public Point getTip()
    {
      int right = getRectGORight();
      RectangleEx bounds = getRect();

      // The Out tip mirrors the In tip, m_Width to the right of the right edge.
      return new Point(right + m_Width, (int) (bounds.top + bounds.height()
          * m_Y));
    }
  }


  static final FontRenderContext FRC = new FontRenderContext(null, false,
      false);
  static final int FONT_HEIGHT;


  static
  {
    // The font height is measured once, when the class loads, and rounded up; Top ports use it for
    // their spacing.
    LineMetrics lm = LABEL_FONT.getLineMetrics("Sample chars", FRC);
    FONT_HEIGHT = (int) Math.ceil(lm.getHeight());
  }


  
  public abstract class IOBase
  {
    public IOBase(String id, double y)
    {
      m_Id = id;
      m_Label = GOLabels.ioText(id);
      m_Width = stringWidth(id) + 5;
      // The width is the label width plus 5, rounded up to a multiple of 5, plus a further 5. For
      // example, a 22-pixel label gives 27, then (31 / 5) * 5 = 30, then 35.
      m_Width = ((m_Width + 4) / 5) * 5 + 5;
      m_Y = y;
    }

    public void setWidthToMatchLabel(String text)
    {
      int testWidth = stringWidth(text) + 5;
      testWidth = ((testWidth + 4) / 5) * 5 + 5;
      // The width can only grow here; a shorter text never shrinks the port.
      m_Width = Math.max(m_Width, testWidth);
    }


    public String getId()
    {
      return m_Id;
    }


    public String getLabel()
    {
      return m_Label;
    }


    public abstract Point getTip();
    

    protected String m_Id;
    protected String m_Label;
    public int m_Width;
    /**
     * For left and right ports, m_Y is a fraction of the height, with 0 at the top and 1 at the
     * bottom. Top reuses it as a fraction across the width.
     */
    public double m_Y;
    
  }


  public class Top extends In
  {
    public Top(String id, double x)
    {
      super(id, x);
      // Rounds up to the next multiple of 5 above: for example FONT_HEIGHT 12 gives 17 -> 20, and
      // an exact multiple such as 15 becomes 20.
      m_Height = (m_Height / 5) * 5 + 5;
    }


    @Override
    public Point getTip()
    {
      int top = getRectGOTop();
      RectangleEx bounds = getRect();

      // The Top tip sits m_Height above the top edge, at fraction m_Y across the width. m_Height's
      // initializer runs after super(...) returns, so the constructor body rounds the value
      // FONT_HEIGHT + 5.
      return new Point((int) (bounds.left + bounds.width() * m_Y), top
          - m_Height);
    }


    public int m_Height = FONT_HEIGHT + 5;
  }
  
  /**
   * These accessors read the rectangle's edges directly and feed the port tip calculations.
   */
  public int getRectGOLeft()
  {
    return m_Rect.left;
  }


  public int getRectGORight()
  {
    return m_Rect.right;
  }

  public int getRectGOTop()
  {
    return m_Rect.top;
  }


  /**
   * These return the live lists, so adding to them changes this node's ports.
   */
  public List<In> getIns() { return m_Ins; }
  
  public List<Out> getOuts() { return m_Outs; }
}
