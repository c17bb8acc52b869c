/*
 * Writes a Graph bean as one SAX element. Attributes come from the graph's locally set string
 * properties, followed by the inherited ones. Inside the element go the inherited child content,
 * an optional nested control-source bean and then the inherited children. The two output methods
 * follow the same sequence and differ only in where the element name comes from.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GraphSAXOut extends RawElementSAXOut
{

    public GraphSAXOut()
    {
    }

    public String getTagName()
    {
        return "graph";
    }

    /**
     * Takes the element name from the bean itself, which is the only difference from the overload
     * below where the caller supplies it.
     */
    public void output(ISAXOut out, IBean bean)
    {
        Graph graph = (Graph)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(graph, attrs);
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, graph);
        outputChildren(out, graph);
        out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tagName)
    {
        Graph graph = (Graph)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(graph, attrs);
        out.startElement(tagName, attrs);
        outputChild(out, graph);
        outputChildren(out, graph);
        out.endElement(tagName);
    }

    /**
     * Adds one CDATA attribute for each of five string properties that is set locally on the
     * graph, in fixed order. Unset ones are skipped so that default values are not written out,
     * and the superclass attributes are appended last.
     */
    public void buildAttributes(Graph graph, AttributesImpl attrs)
    {
        // Graph slots are read as getIndexOffset() + k - 1 with k counted from 1. Slots k = 2 to 6
        // hold these string attributes, and slot 1 holds the child bean written in outputChild.
        String value = (String)graph.getLocalPropertyValue(Graph.getIndexOffset() + 2 - 1);
        if(null != value)
        {
            String tagName = "graph_layout";
            attrs.addAttribute("", tagName, tagName, "CDATA", value);
        }
        value = (String)graph.getLocalPropertyValue(Graph.getIndexOffset() + 3 - 1);
        if(null != value)
        {
            String tagName = "size-mode";
            attrs.addAttribute("", tagName, tagName, "CDATA", value);
        }
        value = (String)graph.getLocalPropertyValue(Graph.getIndexOffset() + 4 - 1);
        if(null != value)
        {
            String tagName = "url";
            attrs.addAttribute("", tagName, tagName, "CDATA", value);
        }
        value = (String)graph.getLocalPropertyValue(Graph.getIndexOffset() + 5 - 1);
        if(null != value)
        {
            String tagName = "url-description";
            attrs.addAttribute("", tagName, tagName, "CDATA", value);
        }
        value = (String)graph.getLocalPropertyValue(Graph.getIndexOffset() + 6 - 1);
        if(null != value)
        {
            String tagName = "url-target";
            attrs.addAttribute("", tagName, tagName, "CDATA", value);
        }
        super.buildAttributes(graph, attrs);
    }

    public void outputChild(ISAXOut out, Graph graph)
    {
        super.outputChild(out, graph);
        // The bean in the graph's first own slot, if one is set, is written after the inherited
        // child content under the element name control-source.
        IBean bean = (IBean)graph.getLocalPropertyValue(Graph.getIndexOffset() + 1 - 1);
        if(null != bean)
            out.output(bean, "control-source");
    }

    public void outputChildren(ISAXOut out, Graph graph)
    {
        super.outputChildren(out, graph);
    }
}
