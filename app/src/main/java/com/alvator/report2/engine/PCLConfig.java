/*
 * Loads PCL font settings from config/pcl.xml on the classpath: named properties, font definitions
 * and a mapping from font names to font ids. The constructor parses the file once. It reads
 * properties first, so that attribute values in the fonts and mappings can be expanded through
 * this object's getValue callback. The font id lookup and the write and select calls that take an
 * id are then answered from the parsed maps.
 */
package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.data2.datasource.xml.VariableSubstitution;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PCLConfig implements VariableSubstitution.ICallback {

  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PCLConfig.class);

  public static final String CONFIG = "pcl.xml";

  /**
   * Filled before any substitution happens, because getValue reads it.
   */
  private Map<String, String> m_Properties;

  private Map<Integer, PCLFont> m_Fonts;

  /**
   * Keyed by font name; getFontId falls back to m_Default for names that are not in this map.
   */
  private Map<String, Mapping> m_Mapping;
  /**
   * Stays 0 when the default element is missing or its select value is not a number.
   */
  private int m_Default;

  public PCLConfig() throws JDOMException, IOException {
    InputStream input = getConfigStream();
    SAXBuilder builder = new SAXBuilder();
    Document doc;
    try {
      doc = builder.build(input);
    }
    finally {
      // The stream is closed whether or not parsing succeeds.
      if (input != null) {
        input.close();
      }
    }
    Element config = doc.getRootElement();

    m_Properties = new HashMap<String, String>();
    List properties = config.getChildren("property");
    for (Iterator it = properties.iterator(); it.hasNext(); ) {
      Element property = (Element) it.next();
      String name = property.getAttributeValue("name");
      String value = property.getText();
      // Properties that lack a name or text are skipped.
      if (name != null && value != null) {
        m_Properties.put(name, value);
      }
    }

    // Passes this object as the callback, so each substitution resolves keys through getValue.
    VariableSubstitution entities = new VariableSubstitution(this);

    m_Fonts = new HashMap<Integer, PCLFont>();
    Element fonts = config.getChild("fonts");
    List children = fonts.getChildren("font");
    for (Iterator it = children.iterator(); it.hasNext(); ) {
      Element font = (Element) it.next();
      String idStr = entities.substitute(font.getAttributeValue("id"));
      String typefaceStr = entities.substitute(font.getAttributeValue("typeface"));
      String symbols = entities.substitute(font.getAttributeValue("symbols"));
      String fixed = entities.substitute(font.getAttributeValue("fixed"));
      String condensed = entities.substitute(font.getAttributeValue("condensed"));
      try {
        PCLFont pclFont = new PCLFont();
        // A missing or non-numeric id or typeface throws NumberFormatException here. The error is
        // logged, and that one font is left out instead of failing the whole load.
        Integer id = new Integer(idStr);
        pclFont.setId(id);
        if (typefaceStr != null) {
          pclFont.setTypeFace(new Integer(typefaceStr));
        }
        if (symbols != null) {
          pclFont.setSymbols(symbols);
        }
        if (fixed != null) {
          // Only "Yes" in any letter case counts as true. Any other value present gives false, and
          // an absent attribute leaves the flag null.
          pclFont.setFixed("Yes".equalsIgnoreCase(fixed));
        }
        if (condensed != null) {
          pclFont.setCondensed("Yes".equalsIgnoreCase(condensed));
        }
        Element header = font.getChild("header");
        if (header != null) {
          pclFont.setHeader(entities.substitute(header.getText()));
        }
        // Each bytes element adds one more file, and the files are written later in document
        // order.
        List bytes = font.getChildren("bytes");
        for (Iterator it2 = bytes.iterator(); it2.hasNext(); ) {
          pclFont.addBytes(entities.substitute(((Element) it2.next()).getText()));
        }
        // A repeated id replaces the earlier font with the same id.
        m_Fonts.put(id, pclFont);
      }
      catch (NumberFormatException ex) {
        m_Log.error("Error parsing integer, id=" + idStr + " typeface=" + typefaceStr);
      }
    }

    m_Mapping = new HashMap<String, Mapping>();

    Element fontMapping = config.getChild("font-mapping");
    Element def = fontMapping.getChild("default");
    if (def != null) {
      String selectStr = entities.substitute(def.getAttributeValue("select"));
      try {
        m_Default = Integer.parseInt(selectStr);
      }
      catch (NumberFormatException e) {
        m_Log.error("Can't interpret default " + selectStr + " as an integer");
      }

    }
    List map = fontMapping.getChildren("map");
    for (Iterator it = map.iterator(); it.hasNext(); ) {
      Element element = (Element) it.next();
      Mapping mapping = new Mapping();
      mapping.name = entities.substitute(element.getAttributeValue("name"));
      String fontStr = entities.substitute(element.getAttributeValue("font"));
      try {
        // Mappings whose font is not numeric are logged and dropped, and a repeated name keeps the
        // last one.
        mapping.font = Integer.parseInt(fontStr);
        m_Mapping.put(mapping.name, mapping);
      }
      catch (NumberFormatException e) {
        m_Log.error("Can't interpret font " + fontStr + " as an integer");
      }
    }
  }

  private static class Mapping {
    String name;
    int font;
  }

  /**
   * For example, when "Arial" has no mapping and the default select is 3, this returns 3.
   */
  public int getFontId(String name) {
    Mapping mapping = m_Mapping.get(name);
    if (mapping == null) {
      return m_Default;
    }
    return mapping.font;
  }

  /**
   * Unknown ids write nothing, and the same holds for writeBytes and selectFont.
   */
  public void writeHeader(Integer id, PCLStream out) {
    PCLFont font = m_Fonts.get(id);
    if (font != null) {
      font.writeHeader(out);
    }
  }

  public void writeBytes(Integer id, PCLStream out) {
    PCLFont font = m_Fonts.get(id);
    if (font != null) {
      font.writeBytes(out);
    }
  }

  public void selectFont(Integer id, String unitsPerEm, boolean bold, boolean slanted, PCLStream out) {
    PCLFont font = m_Fonts.get(id);
    if (font != null) {
      font.selectFont(out, unitsPerEm, bold, slanted);
    }
  }

  private InputStream getConfigStream() {
    m_Log.info("Reading from within jar/war archive, config/pcl.xml");
    return Thread.currentThread().getContextClassLoader().getResourceAsStream("config/pcl.xml");
  }

  /**
   * A key defined in the file wins over a JVM system property of the same name.
   */
  public String getValue(String key) {
    if (m_Properties.containsKey(key)) {
      return m_Properties.get(key);
    }
    else {
      return System.getProperty(key);
    }
  }
}
