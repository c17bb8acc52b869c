package com.alvator.odf

import scala.xml.Node

/**
 * An automatic style; equal styles share one name in the StyleManager, which asks each new one
 * for its XML under the name it gives.
 */
trait Style {
  def xml(name: String): Seq[Node]
}
