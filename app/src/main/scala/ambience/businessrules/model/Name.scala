/*
 * Wraps a string as a distinct type, usually without extra allocation.
 */
package ambience.businessrules.model

final case class Name(value: String) extends AnyVal
