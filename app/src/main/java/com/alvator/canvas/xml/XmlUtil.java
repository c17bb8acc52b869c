package com.alvator.canvas.xml;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.corego.Diagram;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.jdom.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class 
XmlUtil
{
	private
	XmlUtil()
	{
	}
	
	/**
	 * Writes the specified Diagram to the specified file in XML format.
	 * 
	 * @param diagram The Diagram to save
	 * 
	 * @param toFile The File to be written to.
	 * 
	 * @throws IOException if an error occurs during save
	 */
	public static void
	saveDiagram(Diagram diagram,  File toFile) throws IOException
	{
		Element root = saveDiagramToJDOM(diagram);
		XMLOutputter outputter = new XMLOutputter();
		FileOutputStream out = null;
		
		try
		{
			out = new FileOutputStream(toFile);
			
			outputter.output(root, out);
		}
		finally
		{
			if (out != null) out.close();
		}
	}
	
	/**
	 * Reads a Diagram from the specified XML File.
	 * 
	 * @param inFile The File to read the diagram from
	 * @return a Diagram
	 * @throws IOException if an error occurs reading the Diagram
	 */
	public static Diagram
	loadDiagram(File inFile) throws IOException
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities from the diagram file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(inFile);
			Element root = doc.getRootElement();
	
			return loadDiagramFromJDOM(root, new HashMap<String, String>());
		}
		catch (JDOMException exc)
		{
			IOException ioExc = new IOException("JDOM Exception: " + exc);
			ioExc.initCause(exc);
			throw ioExc;
		}
	}
	
	/**
	 * Creates a JDOM Element containing the rep of the specified Diagram
	 * 
	 * @param diagram the diagram to convert
	 */
	public static Element
	saveDiagramToJDOM(Diagram diagram)
	{
		JDOMWriter writer = new JDOMWriter();
		
		writer.writeNode(diagram);
		
		writer.close();
		
		return writer.getRoot();
	}
	
	/**
	 * Builds a Diagram from a JDOM graph element.
	 * 
	 * @param root the graph element
	 * @param aliases maps class names found in the XML to the classes to create
	 * @return the first node read, as a Diagram
	 * @throws IOException if the graph cannot be read
	 */
	public static Diagram
	loadDiagramFromJDOM(Element root,  Map<String, String> aliases)
													throws IOException
	{
		return (Diagram)(new JDOMReader(root, aliases).readNodes())[0];
	}
	
	private static final ElxLoggerJ		m_Log = 
						ElxLoggerJ.getLogger(XmlUtil.class);
	
}
