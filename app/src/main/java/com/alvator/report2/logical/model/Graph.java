/*
 * Holds a graph element's size mode, layout and URL settings as strings, plus JSON data. copyAttrs
 * writes the non-null settings onto a jdom Element before the inherited attributes, while
 * shallowCopy and deepCopy with copyInto copy every field, JSON data included, after the
 * superclass copy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Graph extends LogicalElement implements IBean
{
  protected String m_SizeMode;
  protected String m_GraphLayout;
  protected String m_URL;
  protected String m_URLDescription;
  protected String m_URLTarget;
  /**
   * Transient, so Java serialization skips it; copyAttrs, GraphSAX and GraphSAXOut don't handle it
   * either, so it exists only in memory and in copies made by shallowCopy or copyInto.
   */
  protected transient String m_JSONData;

  public static boolean isHidden(String name)
  { return false;
  }

  public String getTagName()
  { return "graph";
  }

  public void loaded()
  { super.loaded();
  }

  public void dispose()
  {
  }

  /**
   * Null fields are not written, so an attribute of the same name that the element already has is
   * kept rather than removed.
   */
  public void copyAttrs(Element element)
  { if(m_SizeMode != null)
      element.setAttribute("Size_Mode", m_SizeMode);
    if(m_GraphLayout != null)
      element.setAttribute("Graph_Layout", m_GraphLayout);
    if(m_URL != null)
      element.setAttribute("URL", m_URL);
    if(m_URLDescription != null)
      element.setAttribute("URL_Description", m_URLDescription);
    if(m_URLTarget != null)
      element.setAttribute("URL_Target", m_URLTarget);
    super.copyAttrs(element);
  }

  /**
   * The superclass copy comes first and is cast to Graph; the field references are then shared,
   * which is enough because Strings are immutable.
   */
  public Object shallowCopy()
         throws InstantiationException, IllegalAccessException
  { Graph copy = (Graph) super.shallowCopy();
    copy.m_SizeMode = m_SizeMode;
    copy.m_GraphLayout = m_GraphLayout;
    copy.m_URL = m_URL;
    copy.m_URLDescription = m_URLDescription;
    copy.m_URLTarget = m_URLTarget;
    copy.m_JSONData = m_JSONData;
    return copy;
  }

  public String getSizeMode()
  { return m_SizeMode;
  }

  public void setSizeMode(String val)
  { m_SizeMode = val;
  }

  public String getGraphLayout()
  { return m_GraphLayout;
  }

  public void setGraphLayout(String val)
  { m_GraphLayout = val;
  }

  public String getURL()
  { return m_URL;
  }

  public void setURL(String val)
  { m_URL = val;
  }

  public String getURLDescription()
  { return m_URLDescription;
  }

  public void setURLDescription(String val)
  { m_URLDescription = val;
  }

  public String getURLTarget()
  { return m_URLTarget;
  }

  public void setURLTarget(String val)
  { m_URLTarget = val;
  }

  public String getJSONData()
  { return m_JSONData;
  }

  public void setJSONData(String val)
  { m_JSONData = val;
  }

  /**
   * Builds a new Graph and lets copyInto fill it, with superclass fields copied before the graph
   * fields.
   */
  public Graph deepCopy()
  { Graph graph = new Graph();
    copyInto(graph);
    return graph;
  }

  protected void copyInto(Graph graph)
  { super.copyInto(graph);
    graph.m_SizeMode = m_SizeMode;
    graph.m_GraphLayout = m_GraphLayout;
    graph.m_URL = m_URL;
    graph.m_URLDescription = m_URLDescription;
    graph.m_URLTarget = m_URLTarget;
    graph.m_JSONData = m_JSONData;
  }
}
