/*
 * SAX handler that builds a Box from a box element. The element's own attributes fill name,
 * visible and keep-together. Nested cell elements are parsed by a CellSAX delegate and appended at
 * their end tag, and other content goes to the rect-holder handler. setBox must run before
 * parsing, since every step writes into m_Box.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class BoxSAX
   extends RectHolderSAX
{
   protected void setBox (Box box)
   {
      m_Box = box;
      setRectHolder (box);
   }

   public Object getObject ()
   {
      return (m_Box);
   }

   protected void doStart (String localName, Attributes atts)
   {
      if (! m_AttributesInitialized && localName.equals (m_Tag))
      {
         initAttributes (atts);
      }
      else
      {
         if (localName.equals ("cell"))
         {
            m_Delegate = new CellSAX ("cell");
         }
         else
         {
            super.doStart (localName, atts);
         }
      }
   }

   protected void initAttributes (Attributes atts)
   {
      m_Box.setName (atts.getValue ("name"));
      String booleanTxt = atts.getValue ("visible");
      if (booleanTxt != null)
      {
         // Only the exact text "Yes" gives true; any other present value gives false.
         m_Box.setVisible (("Yes".equals (booleanTxt) ? Boolean.TRUE : Boolean.FALSE));
      }
      booleanTxt = atts.getValue ("Keep_Together");
      if (booleanTxt != null)
      {
         m_Box.setKeepTogether (("Yes".equals (booleanTxt) ? Boolean.TRUE : Boolean.FALSE));
      }
      super.initAttributes (atts);
   }

   protected void doEnd (String localName)
   {
      if (localName.equals ("cell"))
      {
         // addCell also makes this box the cell's parent.
         Cell elem = (Cell) m_Delegate.getObject ();
         m_Box.addCell (elem);
      }
      else
      {
         super.doEnd (localName);
      }
   }

   protected Box m_Box;

   private String m_Tag;
}
