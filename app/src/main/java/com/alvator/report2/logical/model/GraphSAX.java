/*
 * Builds a Graph from SAX events: the constructor creates it and registers it through
 * setLogicalElement, the opening tag's attributes are read once, and every other element goes to
 * the inherited handler.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class GraphSAX extends LogicalElementSAX
{
  private String m_Tag;

  public GraphSAX()
  { this("graph");
  }

  public GraphSAX(String tag)
  { super();
    m_Tag = tag;
    setGraph(new Graph());
  }

  public String getTag()
  { return m_Tag;
  }

  protected Graph m_Graph;

  protected void setGraph(Graph graph)
  { m_Graph = graph;
    setLogicalElement(graph);
  }

  public Object getObject()
  {  return m_Graph;
  }

  protected void doStart(String name, Attributes attributes)
  { if((!m_AttributesInitialized) && name.equals(m_Tag))
      initAttributes(attributes);
    else super.doStart(name, attributes);
  }

  /**
   * A missing attribute yields null and so clears the field, which matches GraphSAXOut leaving
   * null fields out; JSON data is not read.
   */
  protected void initAttributes(Attributes attributes)
  { m_Graph.setSizeMode(attributes.getValue("Size_Mode"));
    m_Graph.setGraphLayout(attributes.getValue("Graph_Layout"));
    m_Graph.setURL(attributes.getValue("URL"));
    m_Graph.setURLDescription(attributes.getValue("URL_Description"));
    m_Graph.setURLTarget(attributes.getValue("URL_Target"));
    super.initAttributes(attributes);
  }

  protected void doEnd(String name)
  { super.doEnd(name);
  }
 }
