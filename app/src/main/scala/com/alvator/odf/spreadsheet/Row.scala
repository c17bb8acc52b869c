/*
 * Holds cells in a mutable buffer and renders them in insertion order as children of a
 * table:table-row. A table:style-name attribute is added only when an id is present, and each cell
 * is rendered against the same document.
 */
package com.alvator.odf
package spreadsheet

import scala.collection.mutable.ListBuffer
import scala.xml.{Document => _, _}

class Row(val optId: Option[String] = None) {
  val cells = new ListBuffer[Cell]

  def xml(document: Document): Node = {
    optId match {
      case Some(id) => {
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", id, md)
    new Elem("table", "table-row", md, TopScope, false, cells.map(_.xml(document)):_*)
      }
      case None => {
        new Elem("table", "table-row", Null, TopScope, false, cells.map(_.xml(document)):_*)
      }
    }
  }
}
