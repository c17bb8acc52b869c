/*
 * Four value kinds; the trait is sealed, so Calculator's matches over Value are checked for
 * exhaustiveness.
 */
package ambience.formula

/** The values a formula works on. */
object Data {
  sealed trait Value
  final case class StringValue(value: String) extends Value
  final case class LongValue(value: Long) extends Value
  final case class DoubleValue(value: Double) extends Value
  final case class BooleanValue(value: Boolean) extends Value
}
