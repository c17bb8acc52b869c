/*
 * Renders a date-typed table cell: the Long value is formatted with Document.DateFormatter into
 * office:date-value, and the given table style name is attached.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class DateCell(value: Long, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    val date = Document.DateFormatter.print(value)
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("office", "date-value", date, md)
    md = new PrefixedAttribute("office", "value-type", Text("date"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
