/*
 * Dumps a binary PCL file as text. run splits the bytes into commands at each ESC byte and prints
 * each command on its own line, using one three-character cell per byte. Letters, digits and '*'
 * print as the character with a space on each side, and every other byte prints as two lowercase
 * hex digits and a space.
 */
package com.alvator.report2.engine.pcl

import java.io._

import com.alvator.util._

object ParsePCL
{
  def main( args: Array[String] ): Unit =
  {
    val name = "/home/devuser/Downloads/PCL/Elixir_catalina"
    val data = FileUtil.loadBytes( new File( name+".pcl" ))
    val out = new PrintWriter(new FileWriter(name+".txt"))
    new ParsePCL( data, out ).run()
    out.close
  }
}

class ParsePCL( data: Array[Byte], out: PrintWriter )
{
  def run(): Unit = 
  {
    PCLPostProcessor.split( data.toIndexedSeq ).foreach { seq => processCommand( seq ) }
  }

  protected def processCommand( seq: Seq[Byte] ): Unit =
  {
    seq.foreach { b => writeByte( b )}
    out.println
  }

  protected def writeByte( b: Byte ): Unit =
  {
    // Masking maps the signed byte into the range 0–255, so -27 becomes 229 and prints as "e5 ".
    // The hex string therefore never exceeds two digits.
    val i = b&0xFF
    if (isPrintable(i))
      out.print( " "+i.toChar+" " )
    else
      out.print( twohex(Integer.toHexString(i))+" " )
  }

  protected def isPrintable( i: Int ): Boolean =
  {
    (i >= 'a'&&i <= 'z' ||
     i >= 'A'&&i <= 'Z' ||
     i >= '0'&&i <= '9' ||
     i == '*' )
  }

  protected def twohex( s: String ): String =
    s.length match {
      case 1 => "0"+s
      case 2 => s
      case _ => throw new IllegalStateException( "length 2 exceeded: "+"\""+s+"\"" )
    }
}
