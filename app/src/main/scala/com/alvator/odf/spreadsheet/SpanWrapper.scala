/*
 * Wraps another cell and adds row and column span attributes to its element, each only when its
 * count is not 1.
 */
package com.alvator.odf
package spreadsheet

import scala.xml.{Document => _, _}

class SpanWrapper(rows: Int, cols: Int, cell: Cell) extends Cell {

  def xml(doc: Document): Node = {
    // The wrapped cell's xml must return an Elem, or this cast throws a ClassCastException.
    val elem = cell.xml(doc).asInstanceOf[Elem]
    val elem2 = rows match {
      case 1 => elem
      case n => elem % Attribute("table", 
    "number-rows-spanned", Text(n.toString), Null)
    }
    cols match {
      case 1 => elem2
      case n => elem2 % Attribute("table", 
    "number-columns-spanned", Text(n.toString), Null)
    }
  }
}
