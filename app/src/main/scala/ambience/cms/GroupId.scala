/*
 * Wraps a String in a value class, which gives group ids their own type and is usually unboxed at
 * runtime.
 */
package ambience.cms

final case class GroupId(value: String) extends AnyVal
