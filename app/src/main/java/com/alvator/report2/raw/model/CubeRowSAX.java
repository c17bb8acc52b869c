/*
 * Reads a cube-row element into one CubeRow created at construction. setCubeRow also passes that
 * row to the header parser above, so inherited attributes land on the same object that getObject
 * returns.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CubeRowSAX extends CubeHeaderSAX
{
   protected CubeRow m_CubeRow;

   private String m_Tag;

   public CubeRowSAX()
   {
      this("cube-row");
   }

   public CubeRowSAX(String tag)
   {
      m_Tag = tag;
      setCubeRow(new CubeRow());
   }

   public String
   getTag()
   {
      return m_Tag;
   }

   protected void
   setCubeRow(CubeRow cubeRow)
   {
      m_CubeRow = cubeRow;
      setCubeHeader(cubeRow);
   }

   public Object getObject()
   {
      return m_CubeRow;
   }

   protected void
   doStart(String qName, Attributes attrs)
   {
      // Own attributes are read only for this handler's tag while m_AttributesInitialized is
      // false; every other start goes to the header parser.
      if (!(m_AttributesInitialized || !qName.equals(m_Tag)))
         initAttributes(attrs);
      else
         super.doStart(qName, attrs);
   }

   protected void
   initAttributes(Attributes attrs)
   {
      String widthOverrideType = attrs.getValue("width-override-type");
      m_CubeRow.setWidthOverrideType(widthOverrideType);
      String widthOverride = attrs.getValue("width-override");
      if (widthOverride != null)
         m_CubeRow.setWidthOverride(Integer.valueOf(widthOverride));

      super.initAttributes(attrs);
   }

   protected void
   doEnd(String qName)
   {
      super.doEnd(qName);
   }
}
