/*
 * Renders a text cell that holds one text:p paragraph per value. Newline-and-indent text nodes are
 * placed before and after the paragraphs so the serialized cell is laid out across lines.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class StringCell(values: List[String], styleId: Option[String] = None) extends Cell {

  def this(value: String, styleId: Option[String]) = {
    this(List(value), styleId)
  }
  def this(value: String) = {
    this(List(value), None)
  }

  def xml(doc: Document): Node = {
    // Both branches build the same children and differ only in the optional table:style-name. An
    // empty values list gives a cell that holds only the two whitespace nodes.
    styleId match {
      case Some(id) => {
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", id, md)
    new Elem("table", "table-cell", md, TopScope, false, 
         ((Text("\n        ") +:
         values.map(v => new Elem("text", "p", Null, TopScope, false, Text(v)):Node)) :+
         Text("\n        ")):_*)
      }
      case None => {
    new Elem("table", "table-cell", Null, TopScope, false, 
         ((Text("\n        ") +:
         values.map(v => new Elem("text", "p", Null, TopScope, false, Text(v)):Node)) :+
         Text("\n        ")):_*)
      }
    }
  }
}
