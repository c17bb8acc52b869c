/*
 * Turns an image crop into an OCR result by running OCRRunner on the bytes and then checking the
 * trimmed text against the field's declared type. run works out the locale from the OCR state's
 * i18n content, the request locale, the field's locale and an optional content language, then
 * hands off to validate. validate picks a type-specific validator and stamps the result with the
 * locale tag and OCR args used. Numeric types are cleaned by cleanNumber before validation.
 */
package ambience.ocr.crop

import ambience.module.UserDB.User
import ambience.ocr.host.{OCRHostContext, OCRJsonHolder}
import ambience.ocr.validation.{DatasetLookupValidator, DateValidator, DecimalValidator, FieldValidationHolder, IntegerValidator, LookupValidator, RegexValidator}
import ambience.ocr.{CroppedInfo, FieldId, I18NContentHelper, I18NContentHolder, I18NLanguage, OCRResult, Util}
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import monix.eval.Task
import java.util.Locale

object OCRHelper extends LoggingHelper2 {

  // Letters that OCR commonly confuses with digits
  private val charToNumMap: Map[Char, Char] = Map('S' -> '5', 'I' -> '1', 'O' -> '0', 'Z' -> '2', 'A' -> '4', 'B' -> '8')

  /**
   * An OCRRunner failure is returned as Left straight away, without validation. Validation
   * outcomes are always wrapped in Right, even when the value was rejected.
   */
  def run(
           user:             User,
           cxt:              OCRHostContext,
           fieldId:          FieldId,
           locale:           Locale,
           ocrState:         Json,
           info:             CroppedInfo,
           fh:               FieldValidationHolder,
           bytes:            Array[Byte],
           i18nContentLang:  Option[I18NLanguage]
         ): Task[Either[String, OCRResult]] = {

    log.debug(s"OCR Crop info=$info")

    val i18nContentHolder = I18NContentHelper.getHolderFromState(ocrState)

    val localOpt = I18NContentHelper.getLanguage(locale, i18nContentHolder, fh.locale, i18nContentLang)
    log.debug(s"localOpt=$localOpt")

    // If no language was resolved, Util.getLocale receives None.
    val actualLocale = Util.getLocale(localOpt.map(_.value))

    OCRRunner(cxt.ocrHolder, fh, bytes) match {
      case Left(msg) ⇒ Task.now(Left(msg))

      case Right(res) ⇒
        // Trimming matters because the lookup, regex and default paths use this text without
        // further cleaning.
        val v = res.value.trim
        validate(user, cxt.ocrHolder, fieldId, i18nContentHolder, actualLocale, fh, v).map(Right(_))
    }
  }

  def validate(
                user:             User,
                ocrHolder:        OCRJsonHolder,
                fieldId:          FieldId,
                i18NContentHolder: I18NContentHolder,
                locale:           Locale,
                fh:               FieldValidationHolder,
                ocrValue:         String
              ): Task[OCRResult] = {

    // The field's own ocrArgs win over the host-wide tesseract args. They are used only for
    // logging and for the returned result.
    val ocrArgs = fh.ocrArgs.getOrElse(ocrHolder.tesseractArgs)

    // Only dataset-lookup is truly asynchronous. The other validators are synchronous and are
    // lifted with Task.now.
    val task = fh.Type match {
      case "lookup"           ⇒ Task.now(validateLookup(locale, i18NContentHolder, fh, ocrValue))
      case "dataset-lookup"   ⇒ validateDatasetLookup(user, fh, ocrValue)
      case "date"             ⇒ Task.now(validateDate(locale, fh, ocrValue))
      case "regex"            ⇒ Task.now(validateRegex(fh, ocrValue))
      case "decimal"          ⇒ Task.now(validateDecimal(locale, fh, ocrValue))
      case "integer"          ⇒ Task.now(validateInteger(locale, fh, ocrValue))
      // Any unrecognised type, including a misspelled one, accepts the raw OCR text unchanged.
      case _                  ⇒ Task.now(validateDefault(ocrValue))
    }

    task.map { res ⇒
      log.info(s"OCR run on field=$fieldId, locale=${locale.toLanguageTag}, type=${fh.Type}, ocr string='${res.ocrString}' with OCR args $ocrArgs")
      log.info(s"OCR value='${res.ocrValueOpt.getOrElse("")}', corrected value='${res.correctValueOpt.getOrElse("")}'")
      // The locale and args are added after validation, so individual validators never set them.
      res.copy(locale = Some(locale.toLanguageTag), ocrArgs = Some(ocrArgs))
    }
  }


  def validateInteger(locale: Locale, fh: FieldValidationHolder, ocrValue: String): OCRResult = {
    IntegerValidator.run(locale, fh, cleanNumber(ocrValue)) match {
      case Left(msg) ⇒
        // A rejected number keeps the raw OCR text but has no accepted value.
        log.warn(msg); OCRResult(ocrValue, None, None)
      case Right(intStr) ⇒ OCRResult(ocrValue, Some(intStr), None)
    }
  }

  def validateDecimal(locale: Locale, fh: FieldValidationHolder, ocrValue: String): OCRResult = {
    DecimalValidator.run(locale, fh, cleanNumber(ocrValue)) match {
      case Left(msg) ⇒
        log.warn(msg); OCRResult(ocrValue, None, None)
      case Right(doubleStr) ⇒ OCRResult(ocrValue, Some(doubleStr), None)
    }
  }

  /**
   * Strips spaces and any non-digit text before the first and after the last digit, then maps the
   * confusable letters that remain inside to digits. A '-' directly before the first digit is
   * kept: "-1O5" becomes "-105", and "S12,5Okg" becomes "12,5". Input with no digits gives "".
   */
  def cleanNumber(str: String): String = {
    val s = str.replace(" ", "")

    val firstDigitIdx = s.indexWhere(_.isDigit)

    // The firstDigitIdx > 0 check excludes both "no digit" (-1) and a digit at index 0, which has
    // no preceding character.
    val sign = if (firstDigitIdx > 0 && s.charAt(firstDigitIdx - 1) == '-') "-" else ""
    // Letters at either end are trimmed away before mapping, so a trailing 'O' is dropped rather
    // than turned into 0.
    sign + s.reverse
      .dropWhile(! _.isDigit)
      .reverse
      .dropWhile(! _.isDigit)
      .map(c => charToNumMap.getOrElse(c, c))
  }

  def validateRegex(fh: FieldValidationHolder, ocrValue: String): OCRResult = {
    val valueStrOpt = RegexValidator.run(fh, ocrValue)
    OCRResult(ocrValue, valueStrOpt, None)
  }

  def validateDate(locale: Locale, fh: FieldValidationHolder, ocrValue: String): OCRResult = {
    DateValidator.run(locale, fh, ocrValue) match {
      case Left(msg) ⇒
        OCRResult(ocrValue, None, None)

      case Right(res) ⇒
        // A valid date yields both the locale-formatted string and its ISO form.
        OCRResult(ocrValue, Some(res.locale), Some(res.iso))
    }
  }

  def validateLookup(
                      locale: Locale, 
                      i18NContentHolder: I18NContentHolder, 
                      fh: FieldValidationHolder, 
                      ocrValue: String
                    ): OCRResult = {
      
    val valueStrOpt = LookupValidator.run(locale, i18NContentHolder, fh, ocrValue)
    OCRResult(ocrValue, valueStrOpt, None)
  }

  def validateDatasetLookup(
                      user:     User,
                      fh:       FieldValidationHolder,
                      ocrValue: String
                    ): Task[OCRResult] =
    // The dataset validator's Option result is passed through as the value, with no corrected
    // form.
    DatasetLookupValidator.run(user, fh, ocrValue) map { res =>
      OCRResult(ocrValue, res, None)
    }

  def validateDefault(ocrValue: String): OCRResult =
    OCRResult(ocrValue, Some(ocrValue), None)
}
