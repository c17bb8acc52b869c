/*
 * Wraps a String in its own identifier type, unboxed at runtime where possible.
 */
package ambience
package i18n
package common

final case class I18NId(value: String)          extends AnyVal
