/*
 * Value class wrapping a resource name so it stays distinct from plain strings.
 */
package ambience.cms

final case class ResourceName(value: String) extends AnyVal
