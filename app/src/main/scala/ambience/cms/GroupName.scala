/*
 * Wraps a String in a value class, which gives group names their own type and is usually unboxed
 * at runtime.
 */
package ambience.cms

final case class GroupName(value: String) extends AnyVal
