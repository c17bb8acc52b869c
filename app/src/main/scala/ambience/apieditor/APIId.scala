/*
 * Wraps an identifier string in a value class, distinct from plain String.
 */
package ambience
package apieditor

final case class APIId(value: String) extends AnyVal
