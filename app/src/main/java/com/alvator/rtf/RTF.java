/*
 * Wraps a Writer in an RTFWriter and writes chunks to it in call order, ending each chunk with a
 * newline. GlintRTF.writeTo drives it.
 */
package com.alvator.rtf;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class
   RTF
{
   public
   RTF(
      Writer out)
   throws
      IOException
   {
      m_Out = new RTFWriter(out);
   }

   public void
   write(
      RTFChunk chunk)
   throws
      IOException
   {
      chunk.write(m_Out);

      m_Out.newline();
   }

   public void
   write(
      List<RTFChunk> list)
   throws
      IOException
   {
      // Chunks are written in list order through write(RTFChunk), so each one also gets its
      // newline.
      for (RTFChunk c : list)
      {
         write(c);
      }
   }

   public void
   newPage()
   throws
      IOException
   {
      m_Out.newPage();
   }

   public void
   close()
   throws
      IOException
   {
      m_Out.close();
   }

// -----------------------------------------------------------------------------
// Private variables
// -----------------------------------------------------------------------------

   private RTFWriter m_Out;
}
