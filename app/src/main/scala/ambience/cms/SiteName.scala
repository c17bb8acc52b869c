/*
 * Wraps a site name string in its own type so other string identifiers can't be passed by mistake.
 */
package ambience.cms

final case class SiteName(value: String) extends AnyVal
