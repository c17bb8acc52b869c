/*
 * Converts between JSON and JDOM elements using reserved keys: "_name" for the tag, "_text" for
 * text and "_children" for nested elements. Any other object field is an attribute. Attribute
 * values are always written to JSON as strings.
 */
package com.alvator.arch.xml

import scala.language.postfixOps
import scala.jdk.CollectionConverters._

import org.json4s._
import org.json4s.native.JsonParser
import org.json4s.native.JsonMethods._
import org.json4s.native.Printer._
import com.alvator.jdom.{Attribute, Element}

object JsonXml {

  implicit val formats: DefaultFormats.type = DefaultFormats

  def jsonToXml(json: String): XMLContent = {
    val contents = JsonParser.parse(json)
    new JDOMContent(jsonToJdom(contents))
  }

  def jsonToJdom(json: JValue): Element = {
      val e = new Element((json \ "_name").values.toString)

      json \ "_text" match {
        case js: JString => e.setText(js.s)
        case _ =>
      }

      json \ "_children" match {
        case obj: JArray => obj.arr.foreach {a => e.addContent(jsonToJdom(a))}
        case _ =>
      }

      json match {
        case JObject(fields) =>
          // Fields starting with an underscore are never treated as attributes, so an XML
          // attribute named like "_x" cannot come back from JSON.
          for (pair <- fields if !pair._1.startsWith("_")) {
            // A non-string value is stringified, so {"_name":"a","id":3} becomes <a id="3"/>.
            e.setAttribute(pair._1, pair._2.values.toString)
          }
        case _ =>
      }
      e
  }

  def xmlToJson(xmlc: XMLContent): String = xmlToJson(xmlc.jdom)

  def xmlToJson(xml: Element): String = {

    val json = xmlToJsonObject(xml)
    val doc  = render(json)
    org.json4s.native.Printer.compact(doc)
  }

  def xmlToJsonObject(xml: Element): JObject = {

    def buildAttributes(as: List[Attribute]): List[JField] = as.map(attrToJson)

    def buildText(s: String): List[JField] =
      // Because of the trim, whitespace-only text produces no "_text" field.
      if (s.length == 0) Nil
      else List(JField("_text", JString(s)))

    def buildChildren(cs: List[JObject]): List[JField] =
      if (cs.isEmpty) Nil
      else List(JField("_children", JArray(cs)))

    val name: List[JField] = List("_name" -> JString(xml.getName))
    val attributes = buildAttributes (xml.getAttributes().asScala.map(a => a.asInstanceOf[Attribute]).toList)
    val text       = buildText       (xml getTextTrim)
    val children   = buildChildren   (xml.getChildren().asScala.map(c => xmlToJsonObject(c.asInstanceOf[Element])).toList)

    // For example, <a id="3">hi</a> gives {"_name":"a","id":"3","_text":"hi"}, with fields in the
    // order name, attributes, text, children.
    JObject(List(name, attributes, text, children) flatten)
  }

  private def attrToJson(attr: Attribute): JField = (attr.getName, JString(attr.getValue))
}
