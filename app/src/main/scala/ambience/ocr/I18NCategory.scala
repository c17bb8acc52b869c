/*
 * Typed wrapper around a category name read from i18n JSON content.
 */
package ambience
package ocr
final case class I18NCategory(value: String)
