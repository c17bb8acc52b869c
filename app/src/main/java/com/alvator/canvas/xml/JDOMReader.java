/*
 * Rebuilds a node graph from a graph element. The constructor checks the root tag and a 1.x
 * version, then loads the children in document order and dispatches each by tag. Each node or
 * relationship is appended to m_Nodes and becomes m_CurrentNode, so property elements that follow
 * it land on that object. Relationships find their endpoints by index into m_Nodes, and every
 * relationship is asserted only after the whole tree is loaded.
 */
package com.alvator.canvas.xml;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;
import com.alvator.jdom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class 
JDOMReader
{
	public			
	JDOMReader(Element root,  Map<String, String> aliases) throws IOException
	{
		m_Root = root;
		m_Aliases = aliases;
		
		if (!"graph".equals(m_Root.getName()))
			throw	new IOException("<graph> expected, found <" 
							+ root.getName() + ">");
		
		String version = m_Root.getAttributeValue("version");
		
		// Accepts any 1.x version, such as the "1.0" that JDOMWriter writes.
		if (!version.startsWith("1."))
			throw	new IOException("graph version 1 expected : " + version);
		
		for (Element child : (List<Element>) m_Root.getChildren())
			load(child);
		
		// Runs after loading, once all nodes and relationships exist.
		assertRels();
	}
	
	public Node[]
	readNodes()
	{
		Node[] nodes = new Node[m_Nodes.size()];
		
		m_Nodes.toArray(nodes);
		
		return nodes;
	}
	
	protected void
	load(Element element) throws IOException
	{
		String tag = element.getName();
		
		// Other tags are ignored without error.
		if ("node".equals(tag))
			loadNode(element);
		else if ("relationship".equals(tag))
			loadRelationship(element);
		else if ("property".equals(tag))
			loadProperty(element);
		else if ("user-property".equals(tag))
			loadUserProperty(element);
	}
	
	protected void
	loadNode(Element element) throws IOException
	{
		String classname = element.getAttributeValue("class");
		
		// Names without an alias are used as written.
		if (m_Aliases.containsKey(classname))
			classname = m_Aliases.get(classname);
		
		try
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// The class is loaded without initialization, and it must be a Node with an accessible
			// no-argument constructor.
			Class cls = Class.forName(classname, false, loader);
			Node node = (Node)cls.asSubclass(Node.class).newInstance();
			
			m_Nodes.add(node);
			
			m_CurrentNode = node;
			
			for (Element child : (List<Element>) element.getChildren())
				load(child);
			
			m_CurrentNode.readXMLAnnotations(element);
		}
		catch (Throwable exc)
		{
			// Failures while loading nested children are also reported this way.
			throw new IOException("Can't resolve class " + classname + " : " 
										+ exc);
		}
	}
	
	protected void
	loadRelationship(Element element) throws IOException
	{
		String typeName = element.getAttributeValue("type");
		RelType type = RelType.lookup(typeName);
		String fromStr = element.getAttributeValue("from");
		String toStr = element.getAttributeValue("to");
		// Indices count every object loaded so far, relationships included, so from="1" to="2"
		// joins the second and third objects.
		int fromIndex = Integer.parseInt(fromStr);
		int toIndex = Integer.parseInt(toStr);
		Node from = m_Nodes.get(fromIndex);
		Node to = m_Nodes.get(toIndex);
		Relationship rel = new Relationship(type, from, to);
		
		m_Nodes.add(rel);
		
		m_CurrentNode = rel;
		
		for (Element child : (List<Element>) element.getChildren())
			load(child);
	}
	
	protected void
	loadProperty(Element prop)
	{
		String name = prop.getAttributeValue("name");
		String value = prop.getText();
		
		// Applies to the node or relationship most recently started.
		m_CurrentNode.setProperty(name, value);
	}
	
	protected void
	loadUserProperty(Element prop)
	{
		String name = prop.getAttributeValue("name");
		String value = prop.getText();
		
		m_CurrentNode.setUserProperty(name, value);
	}
	
	protected void
	assertRels()
	{
		int len = m_Nodes.size();
		
		for (int i = 0; i < len; ++i)
		{
			Object node = m_Nodes.get(i);
			
			if (node instanceof Relationship)
				((Relationship)node).assertRel();
		}
	}
	
	protected Element								m_Root;
	protected List<Node>   					m_Nodes = new ArrayList<Node>();
	protected Node									m_CurrentNode;
	protected Map<String, String> 			m_Aliases;
}
