/*
 * Holds a layout's alignment and padding, each defaulting when omitted.
 */
package ambience
package layout

import cats.syntax.all._
import io.circe.generic.auto._
import io.circe.syntax._
import monocle.syntax.all._

case class Style(alignment: Alignment = Alignment(), padding: Padding = Padding())
