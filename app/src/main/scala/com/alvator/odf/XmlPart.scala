/*
 * Serialises an XML part: subclasses supply body, and write emits the header, a blank line and the
 * pretty-printed body as UTF-8.
 */
package com.alvator.odf

import java.io.OutputStream

import com.alvator.arch.Path

import scala.xml._

object XmlPart {
  /**
   * Width 1000 with indent step 0, so nested elements get no indentation.
   */
  val PrettyPrinter = new xml.PrettyPrinter(1000, 0)

  val DefaultHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
}

abstract class XmlPart(val path: Path)
  extends Part {
  def header = XmlPart.DefaultHeader

  def body: Node

  override def write(os: OutputStream): Unit = {
    val contents = header + "\n\n" + XmlPart.PrettyPrinter.format(body) + "\n"
    os.write(contents.getBytes("UTF-8"))
  }
}
