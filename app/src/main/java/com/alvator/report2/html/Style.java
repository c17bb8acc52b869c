package com.alvator.report2.html;

import java.util.Map;
import java.util.TreeMap;

/**
 * HTML Stylesheet representation
 *
 */
public class Style 
   {
   /**
    * Elements come out in name order because they are kept in a TreeMap, so the same style always
    * produces the same text.
    */
   @Override
   public String toString()
      {
      final StringBuffer stringBuffer;

      stringBuffer = new StringBuffer();
      
      for(final StyleElement element : m_Elements.values())
         {
         element.appendTo(stringBuffer);
         stringBuffer.append("; ");
         }
      
      return stringBuffer.toString();
      }
   
   public void add(final StyleElement styleElement)
      {
      // The element name is the key, so adding a property a second time replaces the earlier
      // value.
      m_Elements.put(styleElement.getName(), styleElement);
      }
   
   public void add(final String name, final String value)
      {
      m_Elements.put(name, new StyleElement(name, value));
      }
   
   /**
    * removes the style element specified by name
    * @param name
    */
   public void remove(final String name)
      {
      m_Elements.remove(name);
      }
   
   /**
    * Sets the class of this style
    * @param styleClass
    */
   public void setStyleClass(final String styleClass)
      {
      m_StyleClass = styleClass;
      }
   
   /**
    * Gets the class of this style
    * @return the style class
    */
   public String getStyleClass()
      {
      return m_StyleClass;
      }
   
   private Map<String, StyleElement> m_Elements = new TreeMap<String, StyleElement>();
   private String m_StyleClass;
   }
