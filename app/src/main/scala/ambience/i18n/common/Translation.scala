/*
 * Pairs one key with its value, the unit TranslationInfo.addProperty inserts.
 */
package ambience.i18n.common

final case class Translation(key: String, value: String)
