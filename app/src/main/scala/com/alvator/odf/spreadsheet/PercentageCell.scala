/*
 * Renders a percentage-typed table cell; the number string is copied into office:value as given,
 * with no parsing or scaling here.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class PercentageCell(number: String, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("office", "value", number, md)
    md = new PrefixedAttribute("office", "value-type", Text("percentage"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
