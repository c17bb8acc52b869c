/*
 * Maps an OCR-read string to a configured output value by finding a lookup entry whose keys match
 * it. The holder reads mode, case flag and mappings from validator JSON, with defaults when
 * absent; run builds it, lowercases both sides when asked, and returns the first matching entry's
 * value.
 */
package ambience.ocr.validation

import java.util.Locale

import ambience.ocr.validation.LookupValidator.Lookup
import ambience.ocr.{I18NContentHolder, MyJsonHolder}
import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.generic.auto._

case class LookupValidatorHolder(json: Json) extends MyJsonHolder {

  private val Mode            = root.mode.string
  private val CaseInsensitive = root.`case-insensitive`.boolean
  private val Mappings        = root.mappings.as[List[Lookup]]

  lazy val caseInsensitive: Boolean = CaseInsensitive.getOption(json).getOrElse(false)
  lazy val mode: String             = Mode.getOption(json).getOrElse("")
  lazy val mappings: List[Lookup]   = Mappings.getOption(json).getOrElse(Nil)

  override def map(fn: Json => Json): LookupValidatorHolder = LookupValidatorHolder(fn(json))
}

object LookupValidator {

  final case class Lookup(value: String, keys: List[String])

  def caseInsensitive(yesNo: Boolean)(value: String): String = if (yesNo) value.toLowerCase else value
  def matches(s: String)(ls: List[String]): Boolean          = ls contains s
  /**
   * True when some key occurs inside s, e.g. s "abc12" with key "bc".
   */
  def contains(s: String)(ls: List[String]): Boolean         = ls exists s.contains

  def run(
           locale: Locale,
           i18NContentHolder: I18NContentHolder,
           holder: FieldValidationHolder,
           ocrString: String,
         ): Option[String] = {

    holder.validator flatMap { json ⇒
      val lh       = LookupValidatorHolder(json)
      val ci       = caseInsensitive(lh.caseInsensitive) _
      val ocrStr   = ci(ocrString)
      val mappings =
        (if (i18NContentHolder.isNoneMode) lh.mappings else i18NContentHolder.i18NContentLookups(locale, holder.id))
          .map(m ⇒ m.copy(keys = m.keys map ci))
      val fn       =
        // Any mode but "matches", including the empty default, falls back to substring search.
        if (lh.mode == "matches") matches(ocrStr) _ else contains(ocrStr) _
      // The first entry in list order wins; no match, or no validator JSON, gives None.
      mappings find (m ⇒ fn(m.keys)) map (_.value)
    }

  }

}
