/*
 * Builds Batik SVG documents from a URI, reading repository: URIs through the application's
 * RMLRepository, or from a JDOM tree that is serialized to UTF-8 text and reparsed. Each static
 * path uses a fresh factory built on Batik's configured XML parser class, while an instance keeps
 * its parsed result in the inherited document field.
 */
package com.alvator.svg;

import com.alvator.arch.Elixir;
import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.output.XMLOutputter;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class ElxSVGFactory extends SAXSVGDocumentFactory
{
   public static SVGDocument buildFromURI(String uriString) throws IOException
   {
      SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(getParser());

      if (uriString.startsWith("repository:")) {
         RMLRepository repos = Elixir.get(RMLRepository.class);
         // 11 is the length of "repository:", so "repository:icons/a.svg" looks up "icons/a.svg".
         RMLFileObject file = repos.getFileJ(uriString.substring(11));
         
         if (file == null)
            throw new IOException("Can't read " + uriString);
         
         InputStream stream = new BufferedInputStream(file.getInputStream());

         try {
            return factory.createSVGDocument(uriString, stream);
         }
         finally {
            // Closed even when parsing throws, so the repository stream is released.
            stream.close();
         }
      }
      else
         return factory.createSVGDocument(uriString);
   }

   public static SVGDocument buildFromJDOM(com.alvator.jdom.Document jdomDocument) throws IOException, JDOMException
   {
	   XMLOutputter xmlOut = new XMLOutputter();
	   ByteArrayOutputStream bout = new ByteArrayOutputStream();
	   xmlOut.output(jdomDocument, bout);
       String xmlString = bout.toString( StandardCharsets.UTF_8 );
       // Strips every empty default-namespace declaration followed by a space, so those elements
       // inherit the enclosing SVG namespace instead of having none.
       xmlString = xmlString.replace("xmlns=\"\" ", "");

       InputStream anyInputStream = new ByteArrayInputStream( xmlString.getBytes( StandardCharsets.UTF_8 ) );
	   
	   return new SAXSVGDocumentFactory(getParser()).createSVGDocument("", anyInputStream);
   }

   public ElxSVGFactory()
   {
      super(getParser());
      setValidating(false);
   }
   
   public SVGDocument getDocument()
   {
      SVGDocument doc = (SVGDocument) document;
      // Clearing the field hands each parsed document out once; a second call returns null.
      document = null;
      
      return doc;
   }
   
   private static String getParser()
   {
      return XMLResourceDescriptor.getXMLParserClassName();      
   }
}
