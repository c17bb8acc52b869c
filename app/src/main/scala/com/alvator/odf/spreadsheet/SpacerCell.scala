/*
 * A shared cell that renders as a self-closing covered-table-cell, filling a grid slot taken by a
 * neighbouring spanned cell.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

object SpacerCell extends Cell {

  def xml(doc: Document): Node = {
    new Elem("table", "covered-table-cell", Null, TopScope, true)
  }
}
