/*
 * Wraps a Double in its own type; extending AnyVal usually avoids allocating a box.
 */
package ambience.bson

final case class BDouble (value: Double) extends AnyVal
