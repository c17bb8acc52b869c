/*
 * Renders a time-typed table cell: the Long value is formatted with Document.TimeFormatter into
 * office:time-value, and the given style name is attached.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class TimeCell(value: Long, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    val time = Document.TimeFormatter.print(value)
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("office", "time-value", time, md)
    md = new PrefixedAttribute("office", "value-type", Text("time"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
