/*
 * Writes a document information group holding optional title and author entries.
 */
package com.alvator.rtf;

import java.io.IOException;

public class
   InfoGroup
extends
   RTFChunk
{
   public InfoGroup()
   {
      super();
   }

   public String
   getAuthor()
   {
      return m_Author;
   }

   public void
   setAuthor(
      String a)
   {
      m_Author = a;
   }

   public String
   getTitle()
   {
      return m_Title;
   }

   public void
   setTitle(
      String t)
   {
      m_Title = t;
   }

   @Override
   public void
   write(
      RTFWriter out)
   throws
      IOException
   {
      // The info group wraps its entries in push and pop, title first and then author.
      out.push();
      out.command("info");

      write(out, "title", m_Title);
      write(out, "author", m_Author);

      out.pop();
   }

   protected void
   write(
      RTFWriter out,
      String command,
      String value)
   throws
      IOException
   {
      // A null value writes nothing, so an unset field leaves no empty subgroup.
      if (value != null)
      {
         out.push();
         out.command(command);
         out.text(value);
         out.pop();
      }
   }

// -----------------------------------------------------------------------------
// Private variables
// -----------------------------------------------------------------------------

   private String m_Title;
   private String m_Author;
}
