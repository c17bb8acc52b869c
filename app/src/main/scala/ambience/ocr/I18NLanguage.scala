/*
 * Typed wrapper around a language value read from i18n JSON content.
 */
package ambience
package ocr
final case class I18NLanguage(value: String)
