/*
 * Writes SAX-style events as UTF-8 XML to standard output by forwarding each ISAXOut call to an
 * XMLWriter. The overloads that take a Map or a scala.xml Elem first convert their attributes into
 * a SAX AttributesImpl.
 */
package com.alvator.arch.xml

import java.io.OutputStreamWriter

import org.xml.sax.helpers.AttributesImpl

import scala.xml.{Elem, MetaData}

class ConsoleSAXOut extends ISAXOut {

  private val xmlWriter = new XMLWriter(new OutputStreamWriter(System.out, "UTF-8"))

  override def startDocument(): Unit = xmlWriter.startDocument()

  override def startElement(name: String): Unit = xmlWriter.startElement(name)

  override def startElement(name: String, attrs: Map[String, String]): Unit = {
    val ai = new AttributesImpl()
    // Each attribute has an empty namespace URI and type CDATA, and the map key serves as both its
    // local and qualified name.
    attrs.foreach(pair => ai.addAttribute("", pair._1, pair._1, "CDATA", pair._2))
    xmlWriter.startElement("", name, name, ai)
  }

  override def startElement(e: Elem): Unit = {
    // A null prefix counts as none; prefix "x" with label "a" gives "x:a".
    val prefix = Option(e.prefix).getOrElse("")
    val qualName = if (prefix == "") e.label else prefix + ":" + e.label
    val ai = new AttributesImpl
    e.attributes.iterator.foreach{ (md: MetaData) =>
      // Attributes with a null or empty value are dropped; for a value of several nodes, only the
      // first node's text is written.
      Option(md.value).foreach {
        case vs if vs.nonEmpty => ai.addAttribute("", md.key, md.key, "CDATA", vs(0).text)
        case _ =>
      }
    }
    xmlWriter.startElement(prefix, e.label, qualName, ai)
  }

  override def characters(s: String): Unit = xmlWriter.characters(s)

  override def endElement(name: String): Unit = xmlWriter.endElement(name)

  override def endElement(e: Elem): Unit ={
    // Builds the qualified name the same way as startElement, so the end tag matches the start
    // tag.
    val prefix = Option(e.prefix).getOrElse("")
    val qualName = if (prefix == "") e.label else prefix + ":" + e.label
    xmlWriter.endElement(prefix, e.label, qualName)
  }

  override def endDocument(): Unit = xmlWriter.endDocument()

}
