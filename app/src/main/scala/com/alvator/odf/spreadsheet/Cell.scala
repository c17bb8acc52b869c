package com.alvator.odf
package spreadsheet

import scala.xml.Node

/** A cell of a sheet row, written with the document's styles. */
trait Cell {
  def xml(doc: Document): Node
}
