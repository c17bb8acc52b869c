/*
 * Checks an OCR-read date string against the date patterns configured in a field validator's JSON,
 * plus a fixed default list, for a possibly normalised locale. run builds one strict formatter per
 * pattern, takes the first formatter that parses the text, renders the date as yyyy-MM-dd and
 * hands that to DMY.validate. On success it returns both the ISO string and the text re-formatted
 * with the winning pattern. DateValidatorHolder reads the configured patterns from the JSON.
 */
package ambience.ocr.validation

import java.text.{DateFormat, SimpleDateFormat}
import java.util.{Date, Locale}

import ambience.ocr.MyJsonHolder
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens
import io.circe.Json

import scala.annotation.tailrec
import scala.util.Try

object DateValidator extends LoggingHelper2 {

  final case class Result(locale: String, iso: String)

  def run(locale: Locale, holder: FieldValidationHolder, ocrString: String): Either[String, Result] = {
    val fixedLocale = fixLocale(locale)

    log.info("date validator run called: " + fixedLocale.toLanguageTag)

    // A missing validator becomes an empty object, so only the default patterns are used.
    val json = holder.validator.getOrElse(Json.obj())
    val dh   = DateValidatorHolder(json)

    // 1. create a formatter
    buildFormatters(fixedLocale, dh.formats) match {
      case Left (value) => Left(value)
      case Right(fs) => // 2. run the ocr string into the formatter and check that it is parsed correctly
        parse (fs, ocrString) match {
          case Some((f, d)) =>
            formatToISO(d) match {
              case Some(iso) => // 3. if an ISO date was produced, check that its values are valid
                // Example with no configured formats: "05/03/2024" fails yyyy-MM-dd, parses with
                // dd/MM/y, and becomes ISO "2024-03-05".
                if (DMY.validate(iso, fixedLocale)) {
                  val res = Result(f.format(d), iso)

                  log.info("date format found = " + getPattern(f))
                  log.info("formatted value = '" + res.locale)

                  Right(res)
                } else
                  Left("Date invalid")
              case None => Left("No date format found for  '" + ocrString + "'")
            }
          case None => Left("No date format found for  '" + ocrString + "'")
        }
    }
  }

  // Thai language tags are normalised to th_TH
  def fixLocale(locale: Locale): Locale =
    if (locale.toLanguageTag.startsWith("th"))
      new Locale("th", "TH")
    else locale

  //--------------------------------------------------------

  val isoFormatter: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd")

  val defaultPatterns: List[String] = List(
    "yyyy-MM-dd",
    "dd/MM/y",
    "d MMM y",
    "d MMMM y",
    "EEEE, d MMMM y"
  )

  /**
   * Formatters are tried in list order, so configured patterns win over defaults; an empty list
   * yields None.
   */
  @tailrec
  def parse(list: List[DateFormat], ocrString: String): Option[(DateFormat, Date)] =
    list match {
      case x :: xs => parse(x, ocrString) match {
        case Some(value) => Some((x, value))
        case None        => parse(xs, ocrString)
      }
      case Nil     => None
    }

  def parse(df: DateFormat, ocrString: String): Option[Date] = Try {
    df.parse(ocrString)
  }.toOption

  //--------------------------------------------------------

  def getPattern(df: DateFormat): String = df match {
    case sdf: SimpleDateFormat => "pattern='" + sdf.toPattern + "', localized='" + sdf.toLocalizedPattern + "'"
    case _ => "No Pattern found"
  }

  /**
   * One invalid pattern fails the whole build, with every error message joined by commas.
   */
  def buildFormatters(locale: Locale, patterns: List[String]): Either[String, List[DateFormat]] = {
    val res: List[Either[String, SimpleDateFormat]] = (patterns ++ defaultPatterns) map { pattern =>
      buildFormatter(locale)(pattern)
    }

    val ls = res collect { case Left (value) => value }
    val rs = res collect { case Right(value) => value }

    if (ls.nonEmpty)
      Left (ls.mkString(","))
    else
      Right(rs)
  }

  def buildFormatter(locale: Locale)(pattern: String): Either[String, SimpleDateFormat] = Try {
    val df = new SimpleDateFormat(pattern, locale)
    // Strict parsing rejects out-of-range fields, such as 31/02, instead of rolling them into
    // another month.
    df.setLenient(false)
    df
  }.toEither.left.map(_.getMessage)

  def formatToISO(d: Date): Option[String] = Try {
    // SimpleDateFormat keeps mutable state, so calls on the shared isoFormatter are serialised.
    isoFormatter.synchronized { isoFormatter.format(d) }
  }.toOption
}

case class DateValidatorHolder(json: Json) extends MyJsonHolder {

  import JsonLens._

  private val Formats   = root.formats.as[List[String]]

  /**
   * Absent or non-list formats give an empty list, leaving only the defaults.
   */
  lazy val formats   = Formats.getOption   (json).getOrElse(List())

  override def map(fn: Json => Json): DateValidatorHolder = DateValidatorHolder(fn(json))
}
