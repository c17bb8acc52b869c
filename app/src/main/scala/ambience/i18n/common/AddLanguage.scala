/*
 * Immutable case class bundling an id, a language code to add and a copyFrom string, with
 * value-based equality.
 */
package ambience.i18n.common

final case class AddLanguage(id: String, languageCode: String, copyFrom: String)
