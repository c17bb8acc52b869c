/*
 * Gives a string its own type as an AnyVal wrapper.
 */
package ambience.cms

final case class Name(value: String) extends AnyVal
