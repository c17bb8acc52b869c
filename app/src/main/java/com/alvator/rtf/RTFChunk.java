package com.alvator.rtf;

import java.io.IOException;

/**
 * The base class for RTF chunks.  Each chunk represents a distinct
 * unit of RTF output.
 */
public abstract class
   RTFChunk
{
   /**
    * Write the chunk as RTF.
    */
   public abstract void
   write(
      RTFWriter out)
   throws
      IOException;

   /**
    * Release any resources in use by the chunk.
    */
   public void
   dispose()
   {
   }
}
