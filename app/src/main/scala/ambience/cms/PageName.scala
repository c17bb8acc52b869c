/*
 * Wraps a page name string in its own AnyVal type.
 */
package ambience.cms

final case class PageName(value: String) extends AnyVal
