/*
 * Renders a float-typed table cell: the number string goes unchanged into office:value, next to
 * the given table style name.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class NumberCell(number: String, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("office", "value", number, md)
    md = new PrefixedAttribute("office", "value-type", Text("float"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
