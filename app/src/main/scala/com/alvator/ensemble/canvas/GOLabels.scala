/*
 * Returns the given id unchanged, to serve as an I/O label.
 */
package com.alvator.ensemble.canvas

object GOLabels {

  def ioText(id: String) = id

}
