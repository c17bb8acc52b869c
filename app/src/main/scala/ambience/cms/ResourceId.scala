/*
 * Gives resource id strings a distinct AnyVal type from plain strings.
 */
package ambience.cms

final case class ResourceId(value: String) extends AnyVal
