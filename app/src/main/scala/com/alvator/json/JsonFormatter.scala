/*
 * Turns Scala values or json4s trees into JSON text, pretty or compact, by decomposing with
 * default formats and rendering through the native printer.
 */
package com.alvator.json

import org.json4s._
import org.json4s.Extraction._
import org.json4s.native.JsonMethods._
import org.json4s.native.Printer

object JsonFormatter {

  /**
   * Implicit formats that decompose in build and compact picks up.
   */
  implicit val formats: Formats = org.json4s.DefaultFormats

  def build(obj: Any): String = buildFromJson(decompose(obj))

  def compact(obj: Any): String = buildCompactFromJson(decompose(obj))

  def buildFromJson(json: JValue): String = Printer.pretty(render(json))

  def buildCompactFromJson(json: JValue): String = Printer.compact(render(json))

  def buildFromXML(xml: scala.xml.NodeSeq): String =
    buildFromJson(com.alvator.json.Xml.toJson(xml))
}
