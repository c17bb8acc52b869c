/*
 * Renders a date-and-time cell: the Long value is formatted by Document.DateTimeFormatter but is
 * still typed date in office:date-value, which holds both date and time.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class TimestampCell(value: Long, styleId: String) extends Cell {

  def xml(doc: Document): Node = {
    val date = Document.DateTimeFormatter.print(value)
    var md: MetaData = Null
    md = new PrefixedAttribute("table", "style-name", styleId, md)
    md = new PrefixedAttribute("office", "date-value", date, md)
    md = new PrefixedAttribute("office", "value-type", Text("date"), md)
    new Elem("table", "table-cell", md, TopScope, true)
  }
}
