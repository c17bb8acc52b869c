/*
 * Wraps a template name string in a distinct value class.
 */
package ambience.cms

final case class TemplateName(value: String) extends AnyVal
