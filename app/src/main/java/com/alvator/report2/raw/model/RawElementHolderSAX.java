/*
 * Fills a RawElementHolder from the attributes of its start tag while parsing XML with SAX.
 * setRawElementHolder has to be called before parsing, because initAttributes writes into
 * m_RawElementHolder and the superclass handles the remaining attributes through the same object.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class RawElementHolderSAX extends BasicRawElementHolderSAX
{
   protected RawElementHolder m_RawElementHolder;
   /**
    * Passes the same object to the superclass so that its attribute handling fills the same
    * holder.
    */
   protected void setRawElementHolder(RawElementHolder rawElementHolder) 
   {
      m_RawElementHolder = rawElementHolder;
      setBasicRawElementHolder(m_RawElementHolder);
   }
   public Object getObject()
   {
      return m_RawElementHolder;
   }


   private String m_Tag;
   protected void doStart(String nsURI, Attributes attributes)
   {
      // Only a start event whose nsURI equals m_Tag, arriving while m_AttributesInitialized is
      // false, is read as this holder's attributes; every other start event goes to the
      // superclass.
      if (! m_AttributesInitialized && nsURI.equals(m_Tag)) {
         initAttributes(attributes);
      } else {
         super.doStart(nsURI, attributes);
      }
   }

   /**
    * A missing string attribute is passed as null and clears the field. A missing boolean or
    * integer attribute leaves the field unchanged. Only the exact text "Yes" gives true, and any
    * other present value gives false. Integer.valueOf throws NumberFormatException on non-numeric
    * text, and a negative value such as "-20" is stored as 0 by the setter.
    */
   protected void initAttributes(Attributes attrs)
   {
      m_RawElementHolder.setBackgroundColor(attrs.getValue("background-color"));
      m_RawElementHolder.setCaption(attrs.getValue("caption"));
      m_RawElementHolder.setForceNewPage(attrs.getValue("force-new-page"));
      String value;
      value  = attrs.getValue("keep-together");
      if (value != null) {
         m_RawElementHolder.setKeepTogether("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
      }
      value  = attrs.getValue("visible");
      if (value != null) {
         m_RawElementHolder.setVisible("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
      }
      value  = attrs.getValue("can-grow");
      if (value != null) {
         m_RawElementHolder.setGrowable("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
      }
      value  = attrs.getValue("can-shrink");
      if (value != null) {
         m_RawElementHolder.setShrinkable("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
      }
      value  = attrs.getValue("height");
      if (value != null) {
         m_RawElementHolder.setHeight(Integer.valueOf(value));
      }
      value  = attrs.getValue("padding-bottom");
      if (value != null) {
         m_RawElementHolder.setPaddingBottom(Integer.valueOf(value));
      }
      m_RawElementHolder.setVerticalAlign(attrs.getValue("vertical-align"));
      super.initAttributes(attrs);
   }

   protected void doEnd(String nsURI)
   {
      super.doEnd(nsURI);
   }


}
