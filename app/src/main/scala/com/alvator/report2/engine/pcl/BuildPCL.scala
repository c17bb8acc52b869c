/*
 * Rebuilds binary bytes from a text dump made of three-character cells, the layout that ParsePCL
 * writes. main reads the .txt file line by line and hands each line to processLine, which writes
 * one byte per cell to the .pclx file. Processing stops at the first line starting with "##".
 */
package com.alvator.report2.engine.pcl

import java.io._

import com.alvator.arch.ARM._
import com.alvator.util._

/** Rebuilds a PCL stream from a text dump of hex byte groups.
  */

object BuildPCL
{
  def main(args: Array[String]): Unit =
  {
    val name = "/home/devuser/Downloads/PCL/EC_trunc"

    val in = FileUtil.loadBytes( new File( name+".txt" ))
    val out = new File(name+".pclx")

    val br = new BufferedReader(
          new InputStreamReader(
          new ByteArrayInputStream(in)))

    run { arm =>
      val fos = arm.manage( new FileOutputStream( out ))
      // forall stops at the first false from processLine, so lines after a "##" line are never
      // read or written.
      Iterator.continually( br.readLine ).takeWhile( _ != null ).forall( line => processLine( line, fos ))
    }
  }

  /** 
   * @return false on end of stream.
   */
  def processLine( line: String, os: OutputStream ): Boolean =
  {
    if (line.startsWith("##"))
      return false

    if (line.startsWith("#"))
      return true

    val strings = line.grouped(3).toArray

    // Looks for a cell whose third character is not a space, which means the line is out of
    // three-character alignment, and prints it with its neighbours. At index 0 the slice is
    // clamped to start from the first cell.
    val idx = strings.indexWhere( (s:String) => (s.length > 2 && s.charAt(2) != ' '))

    if (idx >= 0) {
      println( strings.slice(idx-1, idx+2).mkString )
    }

    strings.foreach { s => 
      // A cell with a blank first character holds a literal character, so " A " writes 0x41. Any
      // other cell is parsed as hex, so "1b " writes 0x1B.
      if (s.charAt(0) == ' ') {
        os.write( s.charAt(1) )
      }
      else os.write( dehex(s))
    }

    return true
  }


  def dehex( s: String ): Int = Integer.valueOf( s.trim, 16 )
}
