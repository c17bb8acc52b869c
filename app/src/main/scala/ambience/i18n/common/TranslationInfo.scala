/*
 * Edits a language's key-to-text map immutably: each method returns a copy with the map changed,
 * or this instance when a rename source is absent.
 */
package ambience.i18n.common

final case class TranslationInfo(
    _id: String = "",
    masterId: String = "",
    languageCode: String = "",
    languageName: String = "",
    translation: Map[String, String] = Map.empty
):
  def addProperty(t: Translation): TranslationInfo =
    copy(translation = translation + (t.key -> t.value))
  def addProperties(ts: Map[String, String]): TranslationInfo =
    // On duplicate keys, the values in ts win.
    copy(translation = translation ++ ts)
  def removeProperties(names: Set[String]): TranslationInfo =
    copy(translation = translation -- names)
  def renameProperty(from: String, to: String): TranslationInfo =
    translation.get(from) match
      case Some(value) =>
        // Overwrites any value already under to; when from equals to, the entry stays as it was.
        copy(translation = translation - from + (to -> value))
      case None =>
        this
