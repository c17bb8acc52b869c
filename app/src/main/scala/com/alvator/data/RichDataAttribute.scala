/*
 * Adds XML conversion to DataAttribute: an implicit wrapper renders an attribute's element as
 * Scala XML, and apply parses an attribute element back.
 */
package com.alvator.data

import com.alvator.arch.xml.{JDOMContent, ScalaContent}
import com.alvator.data2.DataAttribute

import scala.xml.{Elem, Node}

object RichDataAttribute {
  implicit def attr2rich(attr: DataAttribute): RichDataAttribute = new RichDataAttribute(attr)

  def apply(n: Node): DataAttribute = {
    require(n.label == "attribute")
    val sc = new ScalaContent(n.asInstanceOf[Elem])
    DataAttribute.newDataAttribute(sc.jdom)
  }
}

class RichDataAttribute(attr: DataAttribute) {

  def xml = new JDOMContent(attr.getElement).xml
}
