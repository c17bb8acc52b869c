/*
 * Reads i18n settings from JSON nested under an elxI18nContent object: mode, category, language,
 * supported languages and per-locale, per-field lookup lists. Each reader uses a JSON lens and
 * falls back to a default when the path is missing or has the wrong type. map applies a JSON
 * transformation and wraps the result in a new holder, and the companion supplies default values
 * for the four settings.
 */
package ambience
package ocr

import java.util.Locale

import ambience.ocr.validation.LookupValidator.Lookup
import ambience.ocr.validation.Util
import io.circe.Json
import io.circe.generic.auto._

case class I18NContentHolder(json: Json) extends MyJsonHolder {

  import com.alvator.json.JsonLens.root

  private val ModeLens               = root.elxI18nContent.mode.string
  private val CategoryLens           = root.elxI18nContent.category.string
  private val LanguageLens           = root.elxI18nContent.language.string
  private val SupportedLanguagesLens = root.elxI18nContent.supportedLanguages.json

  override def map(fn: Json => Json): I18NContentHolder =
    I18NContentHolder(fn(json))

  def isDynamicMode: Boolean = mode == "Dynamic"
  def isFixedMode: Boolean   = mode == "Fixed"
  def isNoneMode: Boolean    = mode == "None"
  def isDefaultMode: Boolean = mode == "Default"

  /**
   * A missing or non-string mode yields "None", so isNoneMode holds; the mode checks are
   * case-sensitive, so "dynamic" matches none of them.
   */
  def mode: String =
    ModeLens.getOption(json).getOrElse("None")

  /**
   * Whitespace-only text counts as absent; otherwise the trimmed value is kept.
   */
  def category: Option[I18NCategory] = CategoryLens.getOption(json) match {
    case Some(v) if v.trim.nonEmpty => Some(I18NCategory(v.trim))
    case _                          => None
  }

  def language: Option[I18NLanguage] = LanguageLens.getOption(json) match {
    case Some(v) if v.trim.nonEmpty => Some(I18NLanguage(v.trim))
    case _                          => None
  }

  /**
   * Entries become (value, key), so {"de":"German"} gives ("German","de"); non-string values give
   * an empty label and a non-object gives Nil.
   */
  def supportedLanguages: List[(String, String)] =
    SupportedLanguagesLens
      .getOption(json)
      .getOrElse(Json.obj())
      .asObject
      .map(_.toList.map(v => v._2.asString.getOrElse("") -> v._1))
      .getOrElse(Nil)

  /**
   * The path uses the locale's language tag and then the field id, e.g. Locale.GERMANY becomes
   * "de-DE"; a missing or undecodable list gives Nil.
   */
  def i18NContentLookups(locale: Locale, fieldId: FieldId): List[Lookup] = {
    val lang = locale.toLanguageTag
    val lens =
      root.elxI18nContent.lookups.selectDynamic(lang).selectDynamic(fieldId.value).as[List[Lookup]]
    val lookups = lens.getOption(json).getOrElse(Nil)

    // Replace chars if necessary
    lookups.map { lu =>
      Lookup(Util.fixChars(lu.value), lu.keys.map(Util.fixChars))
    }
  }
}

object I18NContentHolder {
  val defaultJSON: Json = Json.obj(
    "mode"               -> Json.fromString("None"),
    "category"           -> Json.fromString(""),
    "language"           -> Json.fromString(""),
    "supportedLanguages" -> Json.obj()
  )
}
