/*
 * Reads a line element from SAX events into a Line. The first start tag matching the configured
 * tag name has its attributes parsed into the Line, and every other event is passed to
 * RawElementSAX. Integer attributes are set only when present, while string attributes are
 * assigned even when absent, which stores null and leaves them to the style defaults. The version
 * attribute decides whether Line.loaded() later converts old absolute coordinates.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class LineSAX extends RawElementSAX
{
   /**
    * The same object the superclass receives through setRawElement; setLine keeps both references
    * in step.
    */
   protected Line m_Line;
   private String m_Tag;

   public LineSAX()
   {
      // The default tag equals Line.getTagName().
      this("line");
   }

   public LineSAX(String tag)
   {
      super();

      m_Tag = tag;

      setLine(new Line());
   }

   public String getTag()
   {
      return m_Tag;
   }

   protected void setLine(Line a_Line)
   {
      m_Line = a_Line;
      setRawElement(a_Line);
   }

   public Object getObject()
   {
      return m_Line;
   }

   protected void doStart(String a_Name, Attributes a_Attributes)
   {
      // Only the first matching start tag initializes the Line; later or differently named tags go
      // to the superclass.
      if (!m_AttributesInitialized && a_Name.equals(m_Tag))
      {
         initAttributes(a_Attributes);
      }
      else
      {
         super.doStart(a_Name, a_Attributes);
      }
   }

   protected void initAttributes(Attributes attributes)
   {
     String version = attributes.getValue("version");
     // An unparsable version is logged and treated as current, so no conversion happens in
     // loaded().
     if (version != null)
     {
        try
        {
           m_Line.setVersion(Integer.parseInt(version));
        }
        catch (NumberFormatException ex)
        {
           m_Log.warn("Invalid version: " + version);
           m_Line.setVersion(Line.VERSION);
        }
     }
     else
     {
        // Will be corrected in the loaded() method
        m_Line.setVersion(0);
     }

          String divisorString = attributes.getValue("divisor");
          if (divisorString != null)
          {
             // Accepts a plain integer or a point value ending in "pt", converted at 20 per point,
             // so "5pt" gives 100; any other text, or an unparsable number before "pt", leaves
             // divisor at 0, which is still stored.
             int divisor = 0;
             try
             {
                divisor = Integer.parseInt(divisorString);
             }
             catch (NumberFormatException ex2)
             {
             	if (divisorString.endsWith("pt"))
             	{
             		String num = divisorString.substring(0, divisorString.length() - 2).trim();
             		try
             		{
             			divisor = Integer.parseInt(num) * 20;
             		}
             		catch (NumberFormatException e)
             		{
						m_Log.error("Can't process Divisor : " + attributes.getValue("divisor"));
             		}
             	}
             }
             m_Line.setDivisor(divisor);
          }


              String lineColor = attributes.getValue("line-color");
              // Set even when absent, so a missing attribute stores null and getLineColor falls
              // back to styles.
              m_Line.setLineColor(lineColor);


              String x1 = attributes.getValue("x1");
              if (x1 != null)
              {
                 // Integer.valueOf throws NumberFormatException for non-numeric text, which is not
                 // caught here; negative values are clamped to 0 by the setter.
                 m_Line.setX1(Integer.valueOf(x1));
              }


              String y1 = attributes.getValue("y1");
              if (y1 != null)
              {
                 m_Line.setY1(Integer.valueOf(y1));
              }


              String x2 = attributes.getValue("x2");
              if (x2 != null)
              {
                 m_Line.setX2(Integer.valueOf(x2));
              }


              String y2 = attributes.getValue("y2");
              if (y2 != null)
              {
                 m_Line.setY2(Integer.valueOf(y2));
              }


              String lineWidth = attributes.getValue("line-width");
              if (lineWidth != null)
              {
                 m_Line.setLineWidth(Integer.valueOf(lineWidth));
              }


              String lineStyle = attributes.getValue("line-style");
              m_Line.setLineStyle(lineStyle);


              String arrowStyle1 = attributes.getValue("arrow-style-1");
              m_Line.setArrowStyle1(arrowStyle1);


              String arrowWidth1 = attributes.getValue("arrow-width-1");
              if (arrowWidth1 != null)
              {
                 m_Line.setArrowWidth1(Integer.valueOf(arrowWidth1));
              }


              String arrowColor1 = attributes.getValue("arrow-color-1");
              m_Line.setArrowColor1(arrowColor1);


              String arrowStyle2 = attributes.getValue("arrow-style-2");
              m_Line.setArrowStyle2(arrowStyle2);


              String arrowWidth2 = attributes.getValue("arrow-width-2");
              if (arrowWidth2 != null)
              {
                 m_Line.setArrowWidth2(Integer.valueOf(arrowWidth2));
              }


              String arrowColor2 = attributes.getValue("arrow-color-2");
              m_Line.setArrowColor2(arrowColor2);


      // Inherited attributes are read after the line's own.
      super.initAttributes(attributes);
   }

   protected void doEnd(String a_Name)
   {
      super.doEnd(a_Name);
   }
}
