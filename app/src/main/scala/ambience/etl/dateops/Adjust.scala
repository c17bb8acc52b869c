/*
 * Builds an ETL step that sets the year, month or day of a date held as a string field, plus the
 * form that edits its settings. The step's JSON decodes into Info, and buildYMD turns Info's year,
 * month and day strings into a YMD adjuster. run then applies that adjuster to every record's
 * parsed date and writes the formatted result back. A record whose field is missing, not a string
 * or not a parsable date passes through unchanged.
 */
package ambience.etl.dateops

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import java.time.temporal.{ChronoField, Temporal, TemporalAdjuster}
import scala.util.Try

/**
  *
  * Set the year, month and/or day of a date field.
  *
  * Each of the year, month and day fields may be empty (the part is left
  * unchanged) or a specific integer value.
  *
  */
object Adjust extends PanelBuilder {

  val stepType = ETLStepType("date.Adjust")
  /**
   * Every setting is kept as a string, so an empty form field decodes to "" rather than failing.
   */
  case class Info(
    sourceField: String = "",
    year: String = "",
    month: String = "",
    day: String = "",
    destField: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that does not decode shows an empty form instead of an error.
    val info = json.as[Info].toOption.getOrElse(Info())
    import info._

    val fieldName = PanelItem.text("sourceField", "Date Field", sourceField)
    val year = PanelItem.text("year", "Set Year To", info.year)
    val month = PanelItem.text("month", "Set Month To", info.month)
    val day = PanelItem.text("day", "Set Day To", info.day)

    val destination = PanelItem.text("destField", "Output Field", destField)

    val items = List(fieldName, year, month, day, destination)
    Task(Panel(items))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = Task {
    import cats.implicits._
    import io.circe.syntax._
    // A decoding failure becomes its message string; on success only the step's json is replaced.
    results.as[Info].bimap(_.message, info => {
      step.copy(json = info.asJson)
    })
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // Undecodable JSON and invalid year, month or day text are both reported at build time, before
    // any record is read.
    json.as[Info] match {
      case Right(info) =>

        buildYMD(step, info) match {
          case Right(ymd) => Right(run(info, ymd))
          case Left(msg) => Left(msg)
        }

      case Left(msg) =>
        Left(error(step, msg))
    }
  }

  def run(info: Info, ymd: YMD)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The field names are trimmed here, so surrounding spaces typed in the form are ignored.
    val column = info.sourceField.trim
    val dest = info.destField.trim

    from.map { record =>
      val source = record.get[BsonString](column).map(_.getValue)
      val result = for {
        text <- source
        date <- DateUtil.maybeParse(text)
        adj = ymd adjustInto date
        text = DateUtil.df.format(adj)
      } yield text

      // Without an output field the adjusted date replaces the source value
      result match {
        case Some(value) =>
          if (dest.nonEmpty)
            BsonETL.put(record, dest, new BsonString(value))
          else
            BsonETL.put(record, column, new BsonString(value))
        case None =>
          record
      }
    }

  }

  case class YMD(yyyy: Option[Int], mm: Option[Int], dd: Option[Int]) extends TemporalAdjuster {
    override def adjustInto(temporal: Temporal): Temporal = {
      // Parts are applied in the order year, month, day, and any part left as None is not changed.
      val actions = List(
        yyyy.map(ChronoField.YEAR -> _.toLong),
        mm.map(ChronoField.MONTH_OF_YEAR -> _.toLong),
        dd.map(ChronoField.DAY_OF_MONTH -> _.toLong)
      ).flatten

      // A value the temporal rejects leaves it unchanged
      actions.foldLeft[Temporal](temporal){
        // For a LocalDate, a day of 40 makes `with` throw, so only that part is skipped while year
        // and month still apply.
        case (tmp, (f, v)) =>
          Try {
          tmp.`with`(f, v)
        }.getOrElse(tmp)
      }
    }
  }

  def buildYMD(step: ETLStep, info: Info): Either[BuildError, YMD] = {
    import info._
    // An empty string gives None and leaves that part unchanged; "abc" also gives None but is
    // rejected below.
    val y = Try(year.toInt).toOption
    val m = Try(month.toInt).toOption
    val d = Try(day.toInt).toOption

    // Checks run year, month, day, so only the first invalid part is reported.
    if (y.isEmpty && year.nonEmpty)
      Left(BuildError(s"Invalid Year ${year}", Some(step)))
    else if (m.isEmpty && month.nonEmpty)
      Left(BuildError(s"Invalid Month ${month}", Some(step)))
    else if (d.isEmpty && day.nonEmpty)
      Left(BuildError(s"Invalid Day ${day}", Some(step)))
    else
      Right(YMD(y, m, d))
  }
}
