/*
 * Recursively converts an XML tree into Element values, keeping only child elements labelled node;
 * text comes from the element itself or, for node elements, from its text children.
 */
package ambience.a4migration.simplexml

import scala.xml.Elem

/** Converts a [[scala.xml.Elem]] into an [[Element]]. */
object Builder {

  def apply(xml: Elem): Element = {
    val attributes = xml.attributes.asAttrMap
    val children   = xml.child.collect { case e: Elem => this(e) }.toList
    val nodes      = children.filter(_.label == "node")
    val text =
      if (xml.label != "node")
        xml.text
      else
        // A node holding text children "a" and "b" gets text "ab".
        children
          .filter(_.label == "text")
          .map(_.text)
          .mkString("")

    Element(xml.label, attributes, nodes, text)
  }
}
