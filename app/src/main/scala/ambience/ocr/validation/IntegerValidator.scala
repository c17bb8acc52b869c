/*
 * Turns OCR text into a whole-number string using the locale's number format, or returns the
 * parser's error message. run passes a fresh formatter to parseInteger, and IntegerValidatorHolder
 * only wraps JSON.
 */
package ambience.ocr.validation

import ambience.ocr.MyJsonHolder
import com.alvator.arch.LoggingHelper2
import io.circe.Json

import java.math
import java.text.{DecimalFormat, NumberFormat}
import java.util.Locale
import scala.util.{Failure, Success, Try}

object IntegerValidator extends LoggingHelper2 {

  def run(locale: Locale, holder: FieldValidationHolder, ocrString: String): Either[String, String] = {
    log.info(s"integer validator run called")
    val nf = NumberFormat.getNumberInstance(locale)
    parseInteger(nf, ocrString)
  }

  def parseInteger(nf: NumberFormat, value: String): Either[String, String] = nf match {
    case df: DecimalFormat =>
      df.setParseBigDecimal(true)
      val t = Try(df.parseObject(value))
      t match {
        case Failure(ex) =>
          Left(ex.getMessage)
        case Success(num) =>
          // toBigInteger drops any fraction toward zero, so "12.9" gives "12" and "-3.7" gives
          // "-3".
          Right(num.asInstanceOf[math.BigDecimal].toBigInteger.toString)
      }
    case _ =>
      Left("Unknown formatter")
  }
}

/**
 * map rebuilds the holder around the transformed JSON.
 */
case class IntegerValidatorHolder(json: Json) extends MyJsonHolder {
  // $COVERAGE-OFF$
  override def map(fn: Json => Json): IntegerValidatorHolder = IntegerValidatorHolder(fn(json))
  // $COVERAGE-ON$
}
