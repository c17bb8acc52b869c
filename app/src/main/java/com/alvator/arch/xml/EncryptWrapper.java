package com.alvator.arch.xml;

import com.alvator.arch.ByteUtil;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.jdom.output.XMLOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Wraps and unwraps a document to/from an encrypted format.  This is simply
 * serialised as base 64/GZIP compressed XML.
 */
public class EncryptWrapper
{

  /**
   * Wraps the given document as an encrypted version.  The original root
   * name is encoded in the name of the new root element and the document text
   * just contains a binary version of the original document in base64 format.
   * The binary version is simply a GZIP compressed version.
   */
  static public Document wrap(Document doc)
    throws IOException
  {
    // The gzip stream has to be closed before toByteArray so the final block and trailer are
    // written.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    GZIPOutputStream gos = new GZIPOutputStream(os);

    new XMLOutputter().output(doc, gos);
    gos.close();

    Element root = doc.getRootElement();
    // The new root keeps the original namespace, and its name gets an "encrypted-" prefix in front
    // of the original root name.
    Element newRoot = new Element("encrypted-" + root.getName(), root.getNamespace());
    newRoot.setAttribute("version", "1");
    newRoot.setText(ByteUtil.encodeBase64(os.toByteArray()));

    return new Document(newRoot);
  }

  /**
   * Unwraps the given encrypted XML document.  See {@link #wrap}.
   *
   * @throws IOException Raised for any errors reading/parsing
   */
  static public Document unwrap(Document doc)
    throws IOException
  {
    Element root = doc.getRootElement();
    String version = root.getAttributeValue("version");
    // Only version "1" is accepted; a missing attribute gives null and is rejected too.
    if (!"1".equals(version))
    {
      throw new IOException("Incorrect encryption version: " + version);
    }

    String encryptedText = root.getText();
    ByteArrayInputStream bais = new ByteArrayInputStream(ByteUtil.decodeBase64(encryptedText));
    GZIPInputStream gis = new GZIPInputStream(bais);

    try
    {
      SAXBuilder builder = new SAXBuilder();
      // Every external entity resolves to empty content, so building never fetches a DTD or any
      // outside resource.
      builder.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      return builder.build(gis);
    }
    catch (JDOMException e)
    {
      // Parse errors are rethrown as IOException so callers handle a single exception type.
      throw new IOException("Error reading encrypted data: " + e);
    }
    finally
    {
      gis.close();
    }
  }

}
