/*
 * Writes SAX-style XML events to a file as UTF-8, with the output stream opened when the instance
 * is built. Each ISAXOut call is passed on to an XMLWriter. Overloads that take a map or an Elem
 * first turn their input into SAX attributes and a qualified name. The caller must pair each start
 * with an end, and call close to release the file.
 */
package com.alvator.arch.xml

import com.alvator.arch._
import java.io.{File, OutputStreamWriter}
import scala.xml.Elem
import org.xml.sax.helpers.AttributesImpl

class FileSAXOut (val file: File) extends ISAXOut {
  private val os: OutputStreamWriter = file.output.buffered.utf8
  private val xmlWriter              = new XMLWriter(os)
  
  override def startDocument(): Unit = {
    xmlWriter.startDocument()
  }
  override def startElement(name: String): Unit = {
    xmlWriter.startElement(name)
  }
  override def startElement(name: String, attrs: Map[String, String]): Unit = {
    val ai = new AttributesImpl()
    // Each map entry becomes a CDATA attribute with an empty namespace URI, using the key as both
    // local and qualified name.
    for (pair <- attrs) ai.addAttribute("", pair._1, pair._1, "CDATA", pair._2)
    xmlWriter.startElement("", name, name, ai)
  }
  override def startElement(e: Elem): Unit = {
    val prefix        = Option(e.prefix).getOrElse("")
    // A null prefix is treated as empty, so the name is "item" without a prefix and "p:item" with
    // prefix "p".
    val qualName      = if (prefix == "") e.label else prefix + ":" + e.label
    val ai            = new AttributesImpl()
    for (md <- e.attributes.iterator)
      Option(md.value).foreach { vs =>
        // Only the first node of an attribute's value is written, and attributes whose value
        // sequence is empty are skipped.
        if (vs.nonEmpty) ai.addAttribute("", md.key, md.key, "CDATA", vs(0).text)
      }
    xmlWriter.startElement(prefix, e.label, qualName, ai)
  }
  override def characters(s: String): Unit = {
    xmlWriter.characters(s)
  }
  override def endElement(name: String): Unit = {
    xmlWriter.endElement(name)
  }
  override def endElement(e: Elem): Unit = {
    val prefix   = Option(e.prefix).getOrElse("")
    val qualName = if (prefix == "") e.label else prefix + ":" + e.label
    xmlWriter.endElement(prefix, e.label, qualName)
  }
  override def endDocument(): Unit = {
    xmlWriter.endDocument()
  }
  /**
   * This closes only the stream, not the XMLWriter.
   */
  def close(): Unit = {
    os.close()
  }
}
