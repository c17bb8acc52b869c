/*
 * Returns the first match, within an OCR string, of a regex read from the `regex` string field of
 * the validator JSON, or None when the validator, field or match is absent.
 */
package ambience.ocr.validation

import ambience.ocr.MyJsonHolder
import io.circe.Json
import scala.util.Try

object RegexValidator {
  def run(holder: FieldValidationHolder, ocrString: String): Option[String] = {
    holder.validator.flatMap( json =>
      RegexValidatorHolder(json).regex.map(rx => Try(rx.r)).flatMap {
        // A pattern that fails to compile has its error message printed and counts as no match.
        case scala.util.Failure(ex) =>
          println(ex.getMessage)
          None
        case scala.util.Success(rx) =>
          rx.findFirstIn(ocrString)
      })
  }
}

case class RegexValidatorHolder(val json: Json) extends MyJsonHolder {
  import com.alvator.json.JsonLens._

  private val Regex = root.regex.string

  lazy val regex = Regex.getOption(json)

  override def map(fn: Json => Json): RegexValidatorHolder = RegexValidatorHolder(fn(json))
}
