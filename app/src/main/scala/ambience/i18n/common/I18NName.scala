/*
 * Wraps a String as a distinct name type, avoiding allocation where possible.
 */
package ambience
package i18n
package common

final case class I18NName(value: String)        extends AnyVal
