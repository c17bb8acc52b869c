package com.alvator.json

import org.json4s.JValue

import scala.xml.NodeSeq

/**
 * XML to JSON, by json4s-xml's conversion.
 */
object Xml {
  def toJson(xml: NodeSeq): JValue = org.json4s.Xml.toJson(xml)
}
