/*
 * Reads a graph element from SAX events into a Graph, building on RawElementSAX for the attributes
 * and children shared by raw elements. It reads the graph's own attributes once and hands a
 * control-source child to a ControlSourceSAX delegate. When that child ends, the delegate's
 * ControlSource is stored on the graph.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class GraphSAX extends RawElementSAX
{
    public String getTag()
    {
        return m_Tag;
    }

    public GraphSAX()
    {
        this("graph");
    }

    public GraphSAX(String tag)
    {
        m_Tag = tag;
        setGraph(new Graph());
    }

    protected void setGraph(Graph value)
    {
        m_Graph = value;
        // Gives the base class the same object, so RawElementSAX and this class fill one Graph.
        setRawElement(m_Graph);
    }

    public Object getObject()
    {
        return m_Graph;
    }

    protected void doStart(String name, Attributes attrs)
    {
        if (!m_AttributesInitialized && name.equals(m_Tag))
        {
            initAttributes(attrs);
        }
        else if (name.equals("control-source"))
        {
            m_Delegate = new ControlSourceSAX("control-source");
        }
        else
        {
            super.doStart(name, attrs);
        }
    }

    protected void initAttributes(Attributes attrs)
    {
        // Attribute names are matched exactly, with graph_layout using an underscore where the
        // others use hyphens; an absent attribute passes null to its setter.
        m_Graph.setGraphLayout(attrs.getValue("graph_layout"));
        m_Graph.setSizeMode(attrs.getValue("size-mode"));
        m_Graph.setURL(attrs.getValue("url"));
        m_Graph.setURLDescription(attrs.getValue("url-description"));
        m_Graph.setURLTarget(attrs.getValue("url-target"));

        // The base class reads its shared attributes after the graph-specific ones.
        super.initAttributes(attrs);
    }

    protected void doEnd(String name)
    {
        if (name.equals("control-source"))
        {
            m_Graph.setControlSource((ControlSource) m_Delegate.getObject());
        }
        else
        {
            super.doEnd(name);
        }
    }
    private String m_Tag;
    protected Graph m_Graph;
}
