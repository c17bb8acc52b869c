package com.alvator.glint.xml;

import com.alvator.arch.ByteUtil;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GlintException;
import com.alvator.glint.IGlint;
import com.alvator.glint.IResourceManager;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The XML resource manager.
 **/
public class ResourceManagerXML implements IResourceManager {

/**
 * The constructor.
 **/
   public ResourceManagerXML(ContentHandler handler) {
      // Resources are written to this SAX handler the moment they are first defined, so each
      // element comes out before any use of its id.
      m_Handler = handler;
      initConstants();
   }

/**
 * Initializes the manager for GLint constants.
 **/
   private void initConstants() {
      // Slot 0 of the pen and color tables is reserved for NONE. Every id handed out later is at
      // least 1, and id 0 is never written as an element.
      m_PenMap.put(getKey(Pen.NONE), new IGlint.PenId(0));
      m_PenList.add(Pen.NONE);
      m_ColorMap.put(getKey(Color.NONE), new IGlint.ColorId(0));
      m_ColorList.add(Color.NONE);
   }

/**
 * Defines the specified font in the GLint.
 **/
   public IGlint.FontId defineFont(Font font) {
      // Check if already defined
      String key = getKey(font);
      IGlint.FontId fontid = m_FontMap.get(key);
      if (fontid == null) {
         // New font
         int type = font.getType();   
         // The id is the list index, and the map and list grow together. The map lookup and
         // getFont() therefore both resolve to the same object.
         fontid = new IGlint.FontId(m_FontList.size());
         m_FontMap.put(key, fontid);
         m_FontList.add(font);
         // A type other than 1, 2 or 3 still gets an id and is cached, but nothing is written for
         // it.
         if (type == 1) {
            // System font
            AttributesImpl attrs = new AttributesImpl();
            setAttr(attrs, "name", font.getName());
            setAttr(attrs, "style", getFontStyle(font.getStyle()));
            setAttr(attrs, "size", font.getSize());
            setAttr(attrs, "id", fontid.id);
            startElement("font", attrs);
            endElement("font");
         } else if (type == 2) {
            // Embedded font
            AttributesImpl attrs = new AttributesImpl();
            setAttr(attrs, "name", font.getName());
            setAttr(attrs, "style", getFontStyle(font.getStyle()));
            setAttr(attrs, "size", font.getSize());
            setAttr(attrs, "id", fontid.id);
            startElement("embedded-font", attrs);
            try {
               // Any failure while reading or encoding the bytes is wrapped as a GlintException.
               // The embedded-font element has been started and is left unclosed when this
               // happens.
               byte[] bytes = ((Font.ByteFont)font).getBytes().bytes();
               String encoding = ByteUtil.encodeBase64(bytes);
               m_Handler.characters(encoding.toCharArray(), 0, encoding.length());
            } catch (Exception ex) {
               throw new GlintException("embedded-font(" + font.getName() + ")", ex);
            }
            endElement("embedded-font");
         } else if (type == 3) {
            // Derived font
            Font base = ((Font.DerivedFont)font).getBase();
            // The base is looked up, never defined here. It must already have gone through
            // defineFont, so the emitted "base" attribute refers to an earlier element.
            key = getKey(base);
            IGlint.FontId baseid = m_FontMap.get(key);
            if (baseid == null) {
               m_FontMap.remove(getKey(font));
               m_FontList.remove(m_FontList.size() - 1);
               throw new GlintException("Undefined base font used for derivation");
            }
            AttributesImpl attrs = new AttributesImpl();
            setAttr(attrs, "base", baseid.id);
            setAttr(attrs, "style", getFontStyle(font.getStyle()));
            setAttr(attrs, "size", font.getSize());
            setAttr(attrs, "id", fontid.id);
            startElement("derived-font", attrs);
            endElement("derived-font");
         }
      }
      return fontid;
   }

/**
 * Defines the specified color in the GLint.
 **/
   public IGlint.ColorId defineColor(Color color) {
      // Check if already defined
      String key = getKey(color);
      IGlint.ColorId colorid = m_ColorMap.get(key);
      if (colorid == null) {
         // New color
         colorid = new IGlint.ColorId(m_ColorList.size());
         m_ColorMap.put(key, colorid);
         m_ColorList.add(color);
         AttributesImpl attrs = new AttributesImpl();
         setAttr(attrs, "rgb", color.getRGB());
         setAttr(attrs, "id", colorid.id);
         startElement("color", attrs);
         endElement("color");
      }
      return colorid;
   }

/**
 * Defines the specified image in the GLint.
 **/
   public IGlint.ImageId defineImage(Image image) {
      // Check if already defined
      String key = getKey(image);
      IGlint.ImageId imageid = m_ImageMap.get(key);
      if (imageid == null) {
         // New image
         imageid = new IGlint.ImageId(m_ImageList.size());
         // An image whose getId() is null is never cached. Every such call emits a fresh element
         // under a new id, while images that share a non-null id are written only once.
         if (key != null)
            m_ImageMap.put(key, imageid);
         m_ImageList.add(image);
         // Data type 1 must carry an int[] and any other type a byte[]. A mismatch fails the cast
         // inside the try and is reported as a GlintException.
         if (image.getDataType() == 1) {
            // RGB Image
            int width = image.getWidth();
            int height = image.getHeight();
            AttributesImpl attrs = new AttributesImpl();
            setAttr(attrs, "width", width);
            setAttr(attrs, "height", height);
            setAttr(attrs, "id", imageid.id);
            startElement("rgb-image", attrs);
            try {
               String encoding = ByteUtil.encodeBase64((int[])image.getData());
               m_Handler.characters(encoding.toCharArray(), 0, encoding.length());
            } catch (Exception ex) {
               throw new GlintException("rgb-image exception", ex);
            }
            endElement("rgb-image");
         } else {
            // Byte Image
            AttributesImpl attrs = new AttributesImpl();
            setAttr(attrs, "id", imageid.id);
            startElement("image", attrs);
            try {
               String encoding = ByteUtil.encodeBase64((byte[])image.getData());
               m_Handler.characters(encoding.toCharArray(), 0, encoding.length());
            } catch (Exception ex) {
               throw new GlintException("rgb-image exception", ex);
            }
            endElement("image");
         }
      }
      return imageid;
   }

/**
 * Defines the specified pen in the GLint.
 **/
   public IGlint.PenId definePen(Pen pen) {
      // Check if already defined
      String key = getKey(pen);
      IGlint.PenId penid = m_PenMap.get(key);
      if (penid == null) {
         // New pen
         penid = new IGlint.PenId(m_PenList.size());
         m_PenMap.put(key, penid);
         m_PenList.add(pen);
         // Pens that share rgb, width and style share one id, even when their Color objects
         // differ.
         IGlint.ColorId colorid = defineColor(pen.getColor());
         AttributesImpl attrs = new AttributesImpl();
         setAttr(attrs, "color-ref", colorid.id);
         setAttr(attrs, "style", getPenStyle(pen.getStyle()));
         setAttr(attrs, "width", pen.getWidth());
         setAttr(attrs, "id", penid.id);
         startElement("pen", attrs);
         endElement("pen");
      }
      return penid;
   }

/**
 * Defines a new empty string.
 **/
   public IGlint.StringId defineString() {
      // Strings get ids but are never written to the handler. The value stays "" until setString
      // replaces it.
      IGlint.StringId strid = new IGlint.StringId(m_StringList.size());
      m_StringList.add("");
      return strid;
   }
   
/**
 * Sets the value of the specified string.
 **/
   public void setString(IGlint.StringId strid, String string) {
      // The id must come from defineString. Any other index makes the list throw
      // IndexOutOfBoundsException.
      m_StringList.set(strid.id, string);
   }

/**
 * Returns the font with the specified identifier.
 **/
   public Font getFont(IGlint.FontId id) {
      return m_FontList.get(id.id);
   }

/**
 * Returns the color with the specified identifier.
 **/
   public Color getColor(IGlint.ColorId id) {
      return m_ColorList.get(id.id);
   }

/**
 * Returns the image with the specified identifier.
 **/
   public Image getImage(IGlint.ImageId id) {
      return m_ImageList.get(id.id);
   }

/**
 * Returns the pen with the specified identifier.
 **/
   public Pen getPen(IGlint.PenId id) {
      return m_PenList.get(id.id);
   }

/**
 * Returns the string for the specified identifier.
 **/
   public String getString(IGlint.StringId id) {
      return m_StringList.get(id.id);
   }

/**
 * Returns the number of fonts cached.
 **/
   public int getFontCount() {
      return m_FontList.size();
   }

/**
 * Returns the number of colors cached.
 **/
   public int getColorCount() {
      return m_ColorList.size();
   }

/**
 * Returns the number of images cached.
 **/
   public int getImageCount() {
      return m_ImageList.size();
   }

/**
 * Returns the number of pens cached.
 **/
   public int getPenCount() {
      return m_PenList.size();
   }

/**
 * Returns the number of strings cached.
 **/
   public int getStringCount() {
      return m_StringList.size();
   }

/**
 * Returns a unique key string for the specified font.
 **/
   private String getKey(Font font) {
      // The key is name|size|style. For example, a font named Serif at size 12 with style 3 gives
      // "Serif|12|3", and fonts that share this key are treated as one.
      StringBuffer buf = new StringBuffer();
      buf.append(font.getName());
      buf.append('|');
      buf.append(font.getSize());
      buf.append('|');
      buf.append(font.getStyle());
      return buf.toString();
   }

/**
 * Returns a unique key string for the specified color.
 **/
   private String getKey(Color color) {
      // Use RGB value
      if (color == Color.NONE)
         return "None";
      // Two colors with the same RGB value map to one id. NONE is kept apart by identity and its
      // "None" key.
      return Integer.toString(color.getRGB());
   }

/**
 * Returns a unique key string for the specified image.
 **/
   private String getKey(Image image) {
      return image.getId();
   }

/**
 * Returns a unique key string for the specified pen.
 **/
   private String getKey(Pen pen) {
      StringBuffer buf = new StringBuffer();
      // The key is colorRGB|width|style, so two pens that share all three share one id.
      buf.append(pen.getColor().getRGB());
      buf.append('|');
      buf.append(pen.getWidth());
      buf.append('|');
      buf.append(pen.getStyle());
      return buf.toString();
   }

/**
 * Returns the font style attribute for the specified style.
 **/
   private String getFontStyle(int style) {
      StringBuffer buf = new StringBuffer();
      // Bit 1 selects bold, else plain; bit 2 adds italic and bit 4 adds underlined. For example,
      // style 7 gives "bold italic underlined" and style 0 gives "plain".
      if ((style & 1) != 0)
         buf.append("bold");
      else
         buf.append("plain");
      if ((style & 2) != 0)
         buf.append(" italic");
      if ((style & 4) != 0)
         buf.append(" underlined");
      return buf.toString();
   }

/**
 * Returns the pen style attribute for the specified style.
 **/
   private String getPenStyle(int style) {
      if (style == 1)
         return "solid";
      if (style == 2)
         return "dashed";
      if (style == 3)
         return "dotted";
      // Any style other than 1 to 3 is written as an empty attribute value.
      return "";
   }
   
/**
 * Appends the specified int attribute to the list.
 **/
   private void setAttr(AttributesImpl attrs, String name, int value) {
      setAttr(attrs, name, Integer.toString(value));
   }

/**
 * Appends the specified string attribute to the list.
 **/
   private void setAttr(AttributesImpl attrs, String name, String value) {
      // The empty namespace URI means the attribute is unqualified, and each value is declared as
      // CDATA.
      attrs.addAttribute("", name, name, "CDATA", value);
   }

/**
 * Starts the specified element, wrapping any SAX exception.
 **/
   private void startElement(String local, Attributes attrs) {
      try {
         // Every element is put in the Glint namespace with the "gl:" prefix in its qualified
         // name.
         m_Handler.startElement("http://vendor.example/Glint", local, 
                                "gl:" + local, attrs);
      } catch (SAXException ex) {
         throw new GlintException("startElement(" + local + ")", ex);
      }
   }

/**
 * Ends the specified element, wrapping any SAX exception.
 **/
   private void endElement(String local) {
      try {
         m_Handler.endElement("http://vendor.example/Glint", local, "gl:" + local);
      } catch (SAXException ex) {
         throw new GlintException("endElement(" + local + ")", ex);
      }
   }

/**
 * Holds the object map for fonts.
 **/
   private Map<String, IGlint.FontId> m_FontMap = 
      new HashMap<String, IGlint.FontId>();

/**
 * Holds the object map for colors.
 **/
   private Map<String, IGlint.ColorId> m_ColorMap = 
      new HashMap<String, IGlint.ColorId>();

/**
 * Holds the object map for images.
 **/
   private Map<String, IGlint.ImageId> m_ImageMap = 
      new HashMap<String, IGlint.ImageId>();

/**
 * Holds the object map for pens.
 **/
   private Map<String, IGlint.PenId> m_PenMap = 
      new HashMap<String, IGlint.PenId>();

/**
 * Holds the object list for fonts.
 **/
   private List<Font> m_FontList = new ArrayList<Font>();

/**
 * Holds the object list for colors.
 **/
   private List<Color> m_ColorList = new ArrayList<Color>();

/**
 * Holds the object list for images.
 **/
   private List<Image> m_ImageList = new ArrayList<Image>();

/**
 * Holds the object list for pens.
 **/
   private List<Pen> m_PenList = new ArrayList<Pen>();

/**
 * Holds the string object list.
 **/
   private List<String> m_StringList = new ArrayList<String>();

/**
 * Holds the current document content handler.
 **/
   private ContentHandler m_Handler;
}
