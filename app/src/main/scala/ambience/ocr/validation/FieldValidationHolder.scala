/*
 * Wraps a field-validation JSON object and reads its id, label, type, locale and OCR arguments
 * through lenses, turning missing strings into empty values and blank optional ones into None. The
 * type string also picks the validator, the top-level key it names; map wraps transformed JSON in
 * a new holder, whose lazy fields read that JSON.
 */
package ambience
package ocr
package validation

import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.generic.auto._
import monocle.Optional

case class FieldValidationHolder(json: Json) extends MyJsonHolder {
  private val IdLens: Optional[Json, FieldId] = JsonLens.root.id.as[FieldId]
  private val LabelLens: Optional[Json, String] = JsonLens.root.label.string
  private val TypeLens: Optional[Json, String] = JsonLens.root.`type`.string
  private val LocaleLens: Optional[Json, String] = JsonLens.root.locale.string
  private val OCRArgsLens: Optional[Json, String] = JsonLens.root.ocrArgs.string

  lazy val id: FieldId = IdLens.getOption(json).getOrElse(FieldId(""))
  lazy val label: String = LabelLens.getOption(json).getOrElse("")
  lazy val Type: String = TypeLens.getOption(json).getOrElse("")

  lazy val locale: Option[I18NLanguage] = LocaleLens.getOption(json) match {
    // The locale is trimmed before wrapping, so "  en " becomes I18NLanguage("en").
    case Some(l) if l.trim.nonEmpty => Some(I18NLanguage(l.trim))
    case _                          => None
  }

  lazy val ocrArgs: Option[String] = OCRArgsLens.getOption(json) match {
    // Blankness is tested on the trimmed value, but the original untrimmed arguments are returned.
    case Some(args) if args.trim.nonEmpty => Some(args)
    case _                                => None
  }

  /**
   * With a type of "regex", this returns the JSON under the top-level "regex" key, or None if it
   * is absent.
   */
  lazy val validator: Option[Json] = JsonLens.root.selectDynamic(Type).json.getOption(json)

  override def map(fn: Json => Json): FieldValidationHolder = FieldValidationHolder(fn(json))
}
