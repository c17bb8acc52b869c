/*
 * Contract for objects that render themselves as a single XML element, as Table does with its
 * w:tbl.
 */
package com.alvator.opc.doc

import scala.xml.Elem

trait XMLHolder {
  def xml() : Elem
}
