/*
 * Validates that a date field in each record falls within a configured inclusive range. The
 * settings (Info) are edited as JSON through the panel methods. build decodes them, parses the
 * pattern and the ISO min/max into a Struct, and returns run partially applied, or a BuildError if
 * any parse fails. run passes in-range records through unchanged and marks all others invalid.
 */
package ambience.etl.validation

import java.time.LocalDate
import java.time.format.{DateTimeFormatter, DateTimeParseException}

import scala.collection.mutable.HashMap
import scala.util.{Failure, Success, Try}

import monix.eval.Task
import monix.reactive.Observable
import cats.implicits._
import org.bson._

import _root_.io.circe._
import _root_.io.circe.generic.auto._
import _root_.io.circe.syntax._

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.bson.BsonETL
import ValidationCategory.invalid
import Messages._

object DateRange extends PanelBuilder {
  val stepType = ETLStepType("validation.DateRange")
  /**
   * Shared mutable cache keyed by pattern string; it is read and filled only through getFormatter,
   * which locks it.
   */
  val formatters: HashMap[String, DateTimeFormatter] = HashMap()
  val ISO = DateTimeFormatter.ISO_LOCAL_DATE

  final case class Info(field: String = "",
    min: String = "2000-01-01",
    max: String = "2099-12-31",
    format: String = "yyyy-MM-dd"
  )
  /**
   * min and max are always parsed as ISO yyyy-MM-dd; the user pattern applies only to record
   * values.
   */
  final case class Struct(formatter: DateTimeFormatter, min: LocalDate, max: LocalDate)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val numberField = PanelItem.text("field", "Date Field", info.field)
    val minField = PanelItem.text("min", "Minimum (yyyy-MM-dd)", info.min)
    val maxField = PanelItem.text("max", "Maximum (yyyy-MM-dd)", info.max)
    val format = PanelItem.text("format", "Format", info.format)
    Task(Panel(List(numberField, minField, maxField, format)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    results.as[Info].bimap(_.message, info => step copy (json = info.asJson))
  }

  override def build(cxt: Builder.Context, step: ETLStep) = {
    for {
      info      <- step.json.as[Info].left.map{ err => error(step, err) }
      formatter <- logError(step, s"Can't parse format ${info.format}") { getFormatter(info.format) }
      min       <- logError(step, s"Can't parse min ${info.min}") { LocalDate.parse(info.min, ISO) }
      max       <- logError(step, s"Can't parse max ${info.max}") { LocalDate.parse(info.max, ISO) }
      // Supplying only the first two argument lists leaves a function from Observable to
      // Observable as the build result.
      ret       <- Right { run(info, Struct(formatter, min, max)) _ }
    } yield ret
  }

  def run(info: Info, struct: Struct)(from: Observable[ETLRecord]) = from.map { doc =>
    BsonETL.get(doc, info.field) match {
      case Some(n: BsonString) => 
        try {
          val v = LocalDate.parse(n.getValue, struct.formatter)
          // Bounds are inclusive: with min 2000-01-01, a value of 2000-01-01 passes because
          // neither isBefore nor isAfter holds.
          if (v.isBefore(struct.min) || v.isAfter(struct.max))
            invalid(doc, dateRangeExpected(doc, info.field, format(info.format, info.min), format(info.format, info.max), Some(n.getValue)))
          else doc
        } catch {
          case err: DateTimeParseException => 
            invalid(doc, cannotParse(doc, info.field, info.format, n.getValue))
        }
      // A missing field or a non-string value reports the expected range with None as the actual
      // value.
      case _ => 
        invalid(doc, dateRangeExpected(doc, info.field, format(info.format, info.min), format(info.format, info.max), None))
    }
  }

  def invalidRun(from: Observable[ETLRecord]) = from.map { doc =>
    invalid(doc, "Invalid DateRange configuration")
  }

  /**
   * fn is by-name, so its exceptions are raised inside Try and become a Left tied to the step.
   */
  def logError[T](step: ETLStep, msg: String)(fn: => T): Either[BuildError, T] = 
    Try { fn } match {
      case Success(t) => Right(t)
      case Failure(err) => Left(BuildError(s"$msg: $err", Some(step), None))
    }

  /**
   * Renders an ISO bound in the user pattern for messages, e.g. 2000-01-01 with dd/MM/yyyy gives
   * 01/01/2000, falling back to the raw string if either step fails.
   */
  def format(fmt: String, s: String): String = Try(getFormatter(fmt).format(ISO.parse(s))).getOrElse(s)

  // formatters are cached per pattern
  def getFormatter(fmt: String) = formatters.synchronized { formatters.getOrElseUpdate(fmt, DateTimeFormatter.ofPattern(fmt)) }

}
