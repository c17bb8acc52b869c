/*
 * Compiles an XSLT stylesheet, named by a location string or given as a file, into a SAX
 * TransformerHandler whose result goes to an output stream. SAX events sent to getContentHandler
 * are written to that stream transformed.
 */
package com.alvator.data2.output;

import com.alvator.arch.util.URLLoader;
import com.alvator.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

public class XMLTransformer
	{
	public XMLTransformer(String sXSLT, OutputStream outputstream)
			throws IOException, TransformerConfigurationException
		{
		TransformerFactory transformerfactory = TransformerFactory
				.newInstance();
		// When the factory lacks SAX support, nothing is built and getContentHandler returns null.
		if (transformerfactory
				.getFeature("http://javax.xml.transform.sax.SAXTransformerFactory/feature"))
			{
			SAXTransformerFactory saxtransformerfactory = (SAXTransformerFactory) transformerfactory;
			InputStream inputstream = new BufferedInputStream(URLLoader
					.getInputStream(sXSLT));
			try
				{

			Source source = new StreamSource(inputstream);

			// The system id lets relative references inside the stylesheet resolve against its
			// location.
			source.setSystemId(sXSLT);

			m_TransformerHandler = saxtransformerfactory
					.newTransformerHandler(source);
				}
			finally
				{
				// Closing here is possible because newTransformerHandler has already read and
				// compiled the stylesheet.
				inputstream.close();
				}
			// The result has to be set before the first SAX event reaches the handler.
			m_TransformerHandler.setResult(new StreamResult(outputstream));
			}
		}

	public XMLTransformer(File file, OutputStream outputstream)
			throws IOException, TransformerConfigurationException
		{
		TransformerFactory transformerfactory = TransformerFactory
				.newInstance();
		if (transformerfactory
				.getFeature("http://javax.xml.transform.sax.SAXTransformerFactory/feature"))
			{
			SAXTransformerFactory saxtransformerfactory = (SAXTransformerFactory) transformerfactory;

			InputStream inputstream = new FileInputStream(file);
			try
				{

			Source source = new StreamSource(inputstream);
			// The file's URL serves as the system id, so relative references resolve against the
			// file's directory.
			source.setSystemId(FileUtil.asURL(file));

			m_TransformerHandler = saxtransformerfactory
					.newTransformerHandler(source);
				}
			finally
				{
				inputstream.close();
				}

			m_TransformerHandler.setResult(new StreamResult(outputstream));
			}
		}

	public ContentHandler getContentHandler()
		{
		return m_TransformerHandler;
		}

	private TransformerHandler m_TransformerHandler;
	}
