/*
 * Flattens a node tree into a graph element. writeNode emits each node and then its children
 * depth-first, all as siblings under the root, and a node's position in m_Nodes becomes its id.
 * close must follow the last writeNode call. It appends a relationship element for each outgoing
 * relationship whose destination was written, and refers to both ends by those ids.
 */
package com.alvator.canvas.xml;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.Relationship;
import com.alvator.jdom.Attribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class 
JDOMWriter
{
	public
	JDOMWriter()
	{
		m_Root = new Element("graph");
		m_Root.setAttribute("version", "1.0");
	}
	
	public Element
	getRoot()
	{
		return m_Root;
	}
	
	public void
	writeNode(Node item)
	{
		// A node reached twice is written only once.
		if (m_Nodes.contains(item))
			return;
		
		m_Current = new Element("node");
		
		// For example, a diagram with children A and B, where A has no children, gets ids 0, 1 and
		// 2.
		m_Current.setAttribute("id", Integer.toString(m_Nodes.size()));

		m_Current.setAttribute("class", item.getClass().getName());
		
		m_Nodes.add(item);
		
		writeProperties(item);
		
		item.writeXMLAnnotations(m_Current);
		
		m_Root.addContent(m_Current);
		
		// Children are written after the parent's element is added, which keeps document order
		// equal to m_Nodes order.
		writeChildren(item);
	}
	
	public void
	close()
	{
		// The size is captured first, so relationships appended below are not visited as sources.
		int len = m_Nodes.size();
		
		for (int i = 0; i < len; ++i)
		{
			Node from = m_Nodes.get(i);
			List<Relationship> rels = from.getOutRelationships();
			
			for (Relationship rel : rels)
			{
				Node to = rel.getDestination();
				int j = m_Nodes.indexOf(to);
				
				// Relationships to nodes that were not written are dropped.
				if (j >= 0)
				{
					m_Nodes.add(rel);
					
					m_Current = new Element("relationship");
					m_Current.setAttribute("type", rel.getRelType().getName());
					m_Current.setAttribute("from", Integer.toString(i));
					m_Current.setAttribute("to", Integer.toString(j));
					
					writeProperties(rel);
					
					m_Root.addContent(m_Current);
				}
			}
		}
	}
	
	protected void
	writeProperties(Node item)
	{
		writeProperties(item.getProperties(), "property");
		writeProperties(item.getUserProperties(), "user-property");
	}
	
	private void
	writeProperties(Map<String, String> props,  String tag)
	{
		if (props == null) return;
		
		Iterator itr = props.entrySet().iterator();
		
		while (itr.hasNext())
		{
			Map.Entry entry = (Map.Entry)itr.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			Element prop = new Element(tag);
			prop.setAttribute("name", key);
			// xml:space="preserve" keeps the whitespace in property values.
			prop.setAttribute(new Attribute("space", "preserve", Namespace.XML_NAMESPACE));
			prop.setText(value);

			m_Current.addContent(prop);
		}
	}
	
	protected void
	writeChildren(Node item)
	{
		Node[] children = item.getChildArray();
		
		int len = children.length;
		
		for (int i = 0; i < len; ++i)
			writeNode(children[i]);
	}
	
	private Element								m_Root;
	private Element       					m_Current;
	protected List<Node>    					m_Nodes = new ArrayList<Node>();
}
