/*
 * Value class wrapping a site identifier so it stays distinct from plain strings.
 */
package ambience.cms

final case class SiteId(value: String) extends AnyVal
