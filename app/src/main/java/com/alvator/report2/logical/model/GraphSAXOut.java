/*
 * Writes a Graph as one SAX element whose attributes are its non-null settings followed by the
 * inherited ones, with child output left entirely to the superclass. The two-argument output uses
 * the object's own tag name, the three-argument form a name given by the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GraphSAXOut extends LogicalElementSAXOut
{
  public String getTagName()
  {
    return "graph";
  }

  public void output(ISAXOut out, IBean obj)
  {
    Graph graph = (Graph) obj;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(graph, attrs);
    out.startElement(obj.getTagName(), attrs);
    outputChild(out, graph);
    outputChildren(out, graph);
    out.endElement(obj.getTagName());
  }

  public void output(ISAXOut out, IBean obj, String tagname)
  {
    Graph graph = (Graph) obj;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(graph, attrs);
    out.startElement(tagname, attrs);
    outputChild(out, graph);
    outputChildren(out, graph);
    out.endElement(tagname);
  }

  /**
   * val holds each getter's result so one test both skips nulls and supplies the value; an omitted
   * attribute comes back as null through GraphSAX, so a round trip keeps null fields null.
   */
  public void buildAttributes(Graph obj, AttributesImpl attrs)
  {
    String val;
    if((val = obj.getSizeMode()) != null)
      attrs.addAttribute("", "Size_Mode", "Size_Mode", "CDATA", val);
    if((val = obj.getGraphLayout()) != null)
      attrs.addAttribute("", "Graph_Layout", "Graph_Layout", "CDATA", val);
    if((val = obj.getURL()) != null)
      attrs.addAttribute("", "URL", "URL", "CDATA", val);
    if((val = obj.getURLDescription()) != null)
      attrs.addAttribute("", "URL_Description", "URL_Description", "CDATA", val);
    if((val = obj.getURLTarget()) != null)
      attrs.addAttribute("", "URL_Target", "URL_Target", "CDATA", val);
    super.buildAttributes(obj, attrs);
  }

  /**
   * Adds nothing of its own; both child hooks defer to LogicalElementSAXOut.
   */
  public void outputChild(ISAXOut out, Graph obj)
  {
    super.outputChild(out, obj);
  }

  public void outputChildren(ISAXOut out, Graph obj)
  {
    super.outputChildren(out, obj);
  }
}
