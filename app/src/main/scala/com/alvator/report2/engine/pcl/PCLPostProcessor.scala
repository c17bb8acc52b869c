package com.alvator.report2.engine.pcl

object PCLPostProcessor {

  // Splits the data into commands, each one starting at an ESC (0x1B) byte.
  def split( data: Seq[Byte], offset: Int = 0 ): LazyList[Seq[Byte]] =
    {
      // Searching from offset+1 skips the ESC opening this command; no further ESC ends the list.
      val idx = data.indexWhere( b => b == 0x1B , offset+1 )
  
      if (idx > 0) LazyList.cons( data.slice(offset,idx), split( data, idx ))
      else LazyList.cons( data.slice(offset, data.length), LazyList.empty )
    }

}
