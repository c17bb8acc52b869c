/*
 * Gives a string identifier its own type as a value class, usually unboxed at runtime.
 */
package ambience
package cms

final case class Id(value: String) extends AnyVal
