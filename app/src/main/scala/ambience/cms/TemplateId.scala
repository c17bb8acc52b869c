/*
 * Wraps a template identifier string, so the compiler rejects snapshot or site values in its
 * place.
 */
package ambience.cms

final case class TemplateId(value: String) extends AnyVal
