package com.alvator.opc.doc

import scala.xml.Elem

/** What a table cell holds; each content becomes one paragraph of the cell. */
trait CellContent {

  /**
   * @param t   the table the cell is in
   * @param rp  the run properties of the cell
   * @return    the w:r elements of the paragraph
   */
  def xml(t: Table, rp: RunProperties): List[Elem]
}

/** A picture in a cell: it takes no font properties. */
trait GraphicContent extends CellContent
