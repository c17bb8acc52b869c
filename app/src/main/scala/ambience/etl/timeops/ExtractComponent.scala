/*
 * Pulls one component (hour, minutes, seconds or AM/PM) out of a time string in each record and
 * writes it back into the record. The settings live in an Info value stored as the step's JSON:
 * buildPanel turns it into form fields and savePanel decodes the submitted form back into it.
 * build decodes the same JSON and hands the settings to run, which maps every record. Each record
 * goes through component to choose the part and doExtract to parse and read it. A record whose
 * field can't be read or parsed passes through unchanged.
 */
package ambience
package etl
package timeops

import ambience.bson._
import serverui._
import panel.Panel
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/** ETL step that extracts one component (hour, minutes, seconds or AM/PM)
  * from a time string field.
  */
object ExtractComponent extends PanelBuilder {

  import java.time._

  import org.mongodb.scala.bson._

  val stepType = ETLStepType("time.ExtractComponent")

  case class Info(
    sourceField: String = "",
    targetType: String  = "Hour (Clock)",
    destField: String   = ""
  )

  val timeComponents =
    Array("Hour (Clock)", "Hour (Military)", "Minutes", "Seconds", "AM/PM")

  sealed trait TimeComponent
  case object TimeMilitaryHour extends TimeComponent
  case object TimeMinutes      extends TimeComponent
  case object TimeAMPM         extends TimeComponent
  case object TimeSeconds      extends TimeComponent
  case object TimeClockHour    extends TimeComponent

  val selectChoices = timeComponents.toList.map(k =>
    Panel.SelectChoice(k, Json.fromString(k))
  )

  val timeFormatter = format.DateTimeFormatter.ISO_LOCAL_TIME

  override def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    val json: Json = step.json
    // Missing or malformed step JSON falls back to a blank Info, so the form opens with the "Hour
    // (Clock)" default.
    val info       = json.as[Info].toOption.getOrElse(Info())

    val fieldName =
      PanelItem.text("sourceField", "Time Field", info.sourceField)
    val targetType = PanelItem.select(
      "targetType",
      "Extract",
      Json.fromString(info.targetType),
      selectChoices,
      true
    )
    val destination =
      PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(fieldName, targetType, destination)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    // Decode failures become their message string; on success the step keeps only the three Info
    // fields, re-encoded.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // On success the flow is run with info already applied, waiting only for the record stream.
    step.json
      .as[Info]
      .bimap(err => error(step, err), info => run(info) _)

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      record <- from
    } yield {
      // When the field yields nothing or parsing fails, result is None and the record is returned
      // as is.
      val source    = record.get[BsonString](info.sourceField).map(_.getValue)
      val component = this.component(info)
      val result    = source.flatMap(doExtract(component))
      result match {
        case Some(value) =>
          // A blank or whitespace-only destField makes the value overwrite the source time string
          // in place.
          if (info.destField.trim.nonEmpty)
            BsonETL.put(record, info.destField, value)
          else
            BsonETL.put(record, info.sourceField, value)
        case None => record
      }

    }

  /**
   * Only exact labels match; "Hour (Military)" and any unknown text both land on TimeMilitaryHour.
   */
  private def component(info: Info): TimeComponent =
    info.targetType match {
      case "Minutes"      => TimeMinutes
      case "Seconds"      => TimeSeconds
      case "AM/PM"        => TimeAMPM
      case "Hour (Clock)" => TimeClockHour
      case _              => TimeMilitaryHour
    }

  def doExtract(component: TimeComponent)(source: String): Option[BsonValue] =
    TimeUtil.maybeParse(source).flatMap { dt =>
      component match {
        case TimeMilitaryHour => Option(BsonInt32(dt.getHour())).filter(_.getValue() < 24)
        case TimeMinutes      => Option(BsonInt32(dt.getMinute()))
        case TimeClockHour =>
          Option(dt.getHour())
            .map { hr =>
              // Turns 0–23 into 12-hour form: 0 becomes 12, 13 becomes 1, 12 stays 12.
              if (hr == 0) 12 else if (hr > 12) hr - 12 else hr
            }
            .map(BsonInt32(_))
        case TimeSeconds => Option(BsonInt32(dt.getSecond()))
        case TimeAMPM =>
          // Hour 12 and later count as PM, so 12:30 gives "PM" and 00:15 gives "AM".
          Option(dt.getHour()).map(hr => if (hr >= 12) "PM" else "AM").map(BsonString(_))
      }
    }
}
