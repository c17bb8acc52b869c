package ambience.etl.validation

import java.time.LocalDate
import java.time.format.{DateTimeFormatter, DateTimeParseException}

import ambience.bson.BsonETL._
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.etl.validation.ValidationCategory.invalid
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
  * Validation function to validate an ISO date range
  */
object ISODateRange extends PanelBuilder {

  /** Step typename for Factory */
  val stepType = ETLStepType("validation.ISODateRange")

  val formatters = new mutable.HashMap[String, DateTimeFormatter]

  val ISO = DateTimeFormatter.ISO_LOCAL_DATE

  /** Structure for config record
    *
    * @param field field name
    * @param min minimum value
    * @param max maximum value
    * @param format date format pattern used in messages
    */
  final case class Info(field: String = "",
                        min: String = "2000-01-01",
                        max: String = "2099-12-31",
                        format: String = "yyyy-MM-dd")

  /** Internal structure to hold calculated values */
  final case class Struct(formatter: DateTimeFormatter, min: LocalDate, max: LocalDate)

  /** Panel to edit parameters
    *
    * @param cxt builder context
    * @param step step to use for default data
    * @return
    */
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to the default Info values.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())

    val numberField = PanelItem.text("field", "ISO Date Field", info.field)
    val minField    = PanelItem.text("min", "Minimum (yyyy-MM-dd)", info.min)
    val maxField    = PanelItem.text("max", "Maximum (yyyy-MM-dd)", info.max)
    val format      = PanelItem.text("format", "Local Format", info.format)

    Task(Panel(List(numberField, minField, maxField, format)))
  }

  /** Callback to save the results of a panel
    *
    * @param cxt panel context
    * @param step step to update
    * @param results edit results
    */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          _.message,
          info => {
            val json = info.asJson
            step.copy(json = json)
          }
        )
    }

  /** Build the pipe
    *
    * @param cxt E/T/L context
    * @param step source step
    * @return
    */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    for {
      info <- step.json.as[Info].left.map(err => error(step, err))

      // Resolving the pattern at build time makes a bad format fail the build, not every record.
      formatter <- logError(step, s"Can't parse format ${info.format}")(getFormatter(info.format))

      // min and max are always ISO dates; the user format only affects messages.
      min <- logError(step, s"Can't parse min ${info.min}")(LocalDate.parse(info.min, ISO))

      max <- logError(step, s"Can't parse max ${info.max}")(LocalDate.parse(info.max, ISO))

      struct = Struct(formatter, min, max)

      ret <- Right(run(info, struct) _)

    } yield ret
  }

  /** Execute the validation
    *
    * @param info parameters
    * @param struct internal config state
    * @param from source pipe
    * @return
    */
  def run(info: Info, struct: Struct)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(doc => {
      def fmt(s: String) = Try(format(info.format, s)).getOrElse(s)

      get(doc, info.field) match {
        case Some(n: BsonString) =>
          try {
            val v = LocalDate.parse(n.getValue, ISO)

            // Both bounds are inclusive: with min 2000-01-01, that date passes and 1999-12-31 is
            // invalid.
            if (v.isBefore(struct.min) || v.isAfter(struct.max)) {
              val msg = Messages.dateRangeExpected(doc, info.field, fmt(info.min), fmt(info.max), fmt(n.getValue).some)
              invalid(doc, msg)
            } else {
              doc
            }
          } catch {
            // Only a non-ISO string lands here; fmt falls back to the ISO text when the format has
            // fields a date lacks (e.g. HH), so the range message cannot throw.
            case _: DateTimeParseException =>
              invalid(doc, Messages.cannotParseIsoDate(doc, info.field, n.getValue))
          }

        // A missing field or any non-string BSON value is invalid, reported with no actual value.
        case _ =>
          // min and max already parsed at build time; fmt keeps them in ISO if the format can't show them.
          val msg = Messages.dateRangeExpected(doc, info.field, fmt(info.min), fmt(info.max), None)
          invalid(doc, msg)
      }
    })

  /** Build flow to return an error condition
    *
    * @param from pipe
    * @return
    */
  def invalidRun(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map {
      invalid(_, "Invalid ISODateRange configuration")
    }

  /** Utility function to catch exceptions and map to a BuildError */
  def logError[T](step: ETLStep, msg: String)(fn: => T): Either[BuildError, T] = {
    Try(fn) match {
      case Success(fmt) => Right(fmt)
      case Failure(err) => Left(BuildError(s"$msg: $err", step.some, None))
    }
  }

  /** Format a date using the user's format string */
  def format(fmt: String, s: String): String =
    // The input must be ISO yyyy-MM-dd; it is re-rendered with the user's pattern, e.g.
    // "dd/MM/yyyy" turns "2024-03-05" into "05/03/2024".
    getFormatter(fmt).format(ISO.parse(s))

  /** Look up a formatter */
  def getFormatter(fmt: String): DateTimeFormatter =
    // Cached per pattern and shared by every step; a bad pattern throws and is not cached.
    formatters.synchronized(formatters.getOrElseUpdate(fmt, DateTimeFormatter.ofPattern(fmt)))
}
