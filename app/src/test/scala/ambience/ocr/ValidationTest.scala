/*
 * Checks how OCR date fields are handled. DateValidator.run reads text with the field's formats
 * under a locale. It gives either a Result holding the text as read and its ISO date, or a Left
 * when the text is no real date. I18NHelper.convertDate rewrites a stored corrected value between
 * Buddhist-era and Gregorian years when the language changes to or from Thai.
 */
package ambience.ocr

import java.util.Locale

import ambience.ocr.validation.{DateValidator, FieldValidationHolder}
import com.alvator.webserver.I18N
import io.circe.Json

/** Dates read by OCR: Thai (Buddhist era) and Gregorian forms checked and stored as ISO, and converted between the two. */
class ValidationTest extends munit.FunSuite {
  /**
   * One date field with a single accepted format, dd/MM/yyyy, used by the first test.
   */
  val dateField = FieldValidationHolder(Json.obj("type" -> Json.fromString("date"),
    "date" -> Json.obj("formats" -> Json.arr(Json.fromString("dd/MM/yyyy")))))

  test("a Thai date is read in the Buddhist era and stored as the Gregorian ISO date; an impossible date is refused") {
    // The Thai year 2567 lands on 2024 in the ISO value, 543 years apart, while the text stays
    // exactly as it was read.
    assertEquals(DateValidator.run(new Locale("th"), dateField, "15/03/2567"), Right(DateValidator.Result("15/03/2567", "2024-03-15")))
    assertEquals(DateValidator.run(Locale.UK, dateField, "15/03/2024"), Right(DateValidator.Result("15/03/2024", "2024-03-15")))
    // February has no 31st, so no date can be parsed and the result is a Left.
    assert(DateValidator.run(Locale.UK, dateField, "31/02/2024").isLeft)
  }

  test("a corrected date moves between Thai and Gregorian years when the language changes, and stays otherwise") {
    val field = Json.obj("result" -> Json.obj("correctValueOpt" -> Json.fromString("2024-03-15")))
    def corrected(j: Json) = j.hcursor.downField("result").get[String]("correctValueOpt").toOption
    assertEquals(corrected(I18NHelper.convertDate(I18N.Language("en"), I18N.Language("th"), field)), Some("2567-03-15"))
    assertEquals(corrected(I18NHelper.convertDate(I18N.Language("th-TH"), I18N.Language("en"),
      Json.obj("result" -> Json.obj("correctValueOpt" -> Json.fromString("2567-03-15"))))), Some("2024-03-15"))
    // Neither language is Thai, so the stored value comes back unchanged.
    assertEquals(corrected(I18NHelper.convertDate(I18N.Language("en"), I18N.Language("fr"), field)), Some("2024-03-15"))
  }
}
