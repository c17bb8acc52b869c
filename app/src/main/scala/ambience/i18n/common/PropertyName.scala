/*
 * Wraps one property name string as a value class, distinct from plain String.
 */
package ambience.i18n.common

final case class PropertyName(value: String) extends AnyVal
