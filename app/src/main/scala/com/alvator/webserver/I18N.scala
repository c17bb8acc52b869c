package com.alvator.webserver

import java.util.{Locale, ResourceBundle}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.GravityRequest
import io.circe.Json

/**
 * The language of a request and the server-side i18n bundles: the Java properties bundles
 * i18n/<name>.properties on the classpath, with their language variants (i18n/ui_fr.properties...).
 */
object I18N extends LoggingHelper2 {

  /**
   * A language tag such as "en" or "fr-CA". It stands in for its tag wherever a String is expected,
   * and a String stands in for it.
   */
  final case class Language(value: String) {
    override def toString: String = value
  }

  object Language {
    given Conversion[Language, String] = _.value
    given Conversion[String, Language] = Language(_)
  }

  /**
   * The language of a request that names none.
   */
  val DefaultLanguage: Language = Language("en")

  /**
   * Languages written right to left; their pages get dir="rtl".
   */
  val RightToLeft: Set[String] = Set("ar", "he", "iw", "fa", "ur", "yi", "ji", "ps", "dv", "sd", "ug", "ckb")

  private val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)

  def getAcceptLanguage(implicit request: GravityRequest): Language =
    parseAcceptLanguage(request.headers.get("Accept-Language"))

  /**
   * The most wanted language of an Accept-Language header ("fr-CH, fr;q=0.9, en;q=0.8" gives
   * fr-CH). No header, only "*" or a malformed header gives DefaultLanguage.
   */
  def parseAcceptLanguage(acceptLanguage: Option[String]): Language =
    acceptLanguage
      .flatMap(header => Try(Locale.LanguageRange.parse(header).asScala.toList).toOption)
      .flatMap(_.find(r => r.getRange != "*" && r.getWeight > 0))
      .map(r => Language(Locale.forLanguageTag(r.getRange).toLanguageTag))
      .filter(_.value != "und")
      .getOrElse(DefaultLanguage)

  def getLocale(language: Language): Locale = Locale.forLanguageTag(language.value)

  /**
   * The writing direction of a language for the dir attribute: "rtl" or "ltr".
   */
  def getDir(language: Language): String =
    if (RightToLeft.contains(getLocale(language).getLanguage)) "rtl" else "ltr"

  /**
   * The i18n values of pages: "i18n:a,b" is the JSON object of the bundles a and b merged (a later
   * bundle's key wins), "i18n-lang" the language tag and "i18n-dir" its direction. Other keys are
   * not defined, so lookups can be chained with orElse.
   */
  def lookup(language: Language): PartialFunction[String, String] = {
    case "i18n-lang"                    => language.value
    case "i18n-dir"                     => getDir(language)
    case key if key.startsWith("i18n:") =>
      val names = key.stripPrefix("i18n:").split(',').map(_.trim).filter(_.nonEmpty).toList
      val values = names.flatMap(name => bundle(name, language)).toMap
      Json.fromFields(values.toList.sortBy(_._1).map { case (k, v) => k -> Json.fromString(v) }).noSpaces
  }

  /**
   * The entries of bundle i18n/<name> in a language, falling back to the language's parents and
   * the base bundle only (not to the JVM's own locale). A missing bundle gives no entries.
   */
  def bundle(name: String, language: Language): List[(String, String)] =
    Try(ResourceBundle.getBundle(s"i18n/$name", getLocale(language), control)) match {
      case Success(rb) => rb.keySet.asScala.toList.map(key => key -> rb.getString(key))
      case Failure(ex) =>
        log.warn(s"No i18n bundle $name for $language: $ex")
        Nil
    }
}
