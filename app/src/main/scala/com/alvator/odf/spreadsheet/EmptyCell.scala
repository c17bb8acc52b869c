/*
 * A shared cell that renders as a bare table-cell with no attributes, written with separate open
 * and close tags.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

object EmptyCell extends Cell {

  def xml(doc: Document): Node = {
    new Elem("table", "table-cell", Null, TopScope, false)
  }
}
