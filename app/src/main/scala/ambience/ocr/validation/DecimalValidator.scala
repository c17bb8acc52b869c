/*
 * Turns OCR text into a plain decimal string using the locale's number format, or returns the
 * parser's error message. run builds a new formatter on each call and passes it to parseDecimal.
 * DecimalValidatorHolder wraps JSON that may carry a decimals field.
 */
package ambience.ocr.validation

import ambience.ocr.MyJsonHolder
import com.alvator.arch.LoggingHelper2
import io.circe.Json

import java.math
import java.text._
import java.util.Locale
import scala.util.{Failure, Success, Try}
object DecimalValidator extends LoggingHelper2 {

  def run(locale: Locale, holder: FieldValidationHolder, ocrString: String): Either[String, String] = {
    log.info(s"decimal validator run called ${ocrString}")
    val json = holder.validator.getOrElse(Json.obj())
    val nf   = NumberFormat.getNumberInstance(locale)
    parseDecimal(nf, ocrString)
  }

  /**
   * Sets BigDecimal parsing on the given DecimalFormat itself. In a US locale "1,234.50" yields
   * "1234.50", and text that does not start with a number gives Left.
   */
  def parseDecimal(nf: NumberFormat, value: String): Either[String, String] = nf match {
    case df: DecimalFormat =>
      df.setParseBigDecimal(true)
      val t = Try(df.parseObject(value))
      t match {
        case Failure(ex) =>
          Left(ex.getMessage)
        case Success(num) =>
          val r = num.asInstanceOf[math.BigDecimal].toPlainString
          log.info(s"r=${r}")
          Right(r)
      }
    case _ =>
      Left("Unknown formatter")
  }
}

case class DecimalValidatorHolder(json: Json) extends MyJsonHolder {
  import com.alvator.json.JsonLens.root
  private val Decimals = root.decimals.string

  /**
   * Empty when decimals is absent or not a string.
   */
  lazy val decimals: String = Decimals.getOption(json).getOrElse("")

  // $COVERAGE-OFF$
  override def map(fn: Json => Json): DecimalValidatorHolder = DecimalValidatorHolder(fn(json))
  // $COVERAGE-ON$
}
