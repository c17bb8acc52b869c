package ambience
package etl
package timeops

import io.circe.generic.auto._

import scala.util.Try
import ambience.bson.BsonETL
import org.mongodb.scala.bson.{BsonInt64, BsonString, BsonValue}
import monix.eval.Task
import monix.reactive.Observable
import panel.Panel
import io.circe._
import io.circe.syntax._
import cats.implicits._
import etl.serverui.{PanelBuilder, PanelItem}

/** Create a new column populated with a time period elapsed from a base time. */
object PeriodElapsedFromTime extends PanelBuilder {
  val stepType = ETLStepType("time.PeriodElapsedFromTime")

   /** @param sourceField is field to use in computing the date difference.
     *
     * @param base is a point in time to compare against
     *
     * @param targetType is the the time unit to capture in the diff
     *
     * @param destField is an optional destination field to put the diff in
     */
  case class Info(
    sourceField: String = "",
    base: String = "00:00:00",
    targetType: String = "Hours",
    destField: String = ""
  )

  /**
   * These strings must match the cases in component; a choice missing there would silently compute
   * hours.
   */
  val timeComponents = Array("Hours", "Minutes", "Seconds", "Milliseconds")

  sealed trait TimeComponent
  case object TimeHours extends TimeComponent
  case object TimeMinutes extends TimeComponent
  case object TimeSeconds extends TimeComponent
  case object TimeMillis extends TimeComponent

  val selectChoices = timeComponents.toList.map { k =>
    Panel.SelectChoice(k, Json.fromString(k))
  }

  val timeFormatter = java.time.format.DateTimeFormatter.ISO_TIME

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that fails to decode shows the defaults instead of an error.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName = PanelItem.text(
      "sourceField",
      "Time Field",
      info.sourceField
    )

    val base = PanelItem.text(
      "base",
      "Compare Against",
      info.base
    )

    val targetType = PanelItem.select(
      "targetType",
      "Time Unit",
      Json.fromString(info.targetType),
      selectChoices,
      required = true
    )

    val destination = PanelItem.text(
      "destField",
      "Output Field",
      info.destField
    )

    Task {
      Panel(List(fieldName, base, targetType, destination))
    }
  }

  /** Convert the panel back to JSON data for storage in the step. */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)(_)
    )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    val column = info.sourceField.trim
    val dest = info.destField.trim
    // Parsed once for the whole stream; if base does not parse, every record passes through
    // unchanged.
    val baseDateOp = TimeUtil.maybeParse(info.base)

    from.map { record =>

      val source = record.get[BsonString](column).map(_.getValue)

      // A missing or non-string source field, or an unparseable value, leaves the record as it
      // was.
      val result = for {
        base <- baseDateOp
        comp = component(info)
        source <- source
        result <- doDiff(comp, base)(source)
      } yield result

      result match {
        case Some(value) =>
          // With no destination, the diff overwrites the source column, replacing its string with
          // an Int64.
          if (dest.nonEmpty) {
            BsonETL.put(record, dest, value)
          } else {
            BsonETL.put(record, column, value)
          }

        // TODO: create error case when None
        case _ => record
      }
    }
  }

  private def component(info: Info): TimeComponent =
    info.targetType match {
      case "Hours"        => TimeHours
      case "Minutes"      => TimeMinutes
      case "Seconds"      => TimeSeconds
      case "Milliseconds" => TimeMillis
      // Any unrecognised targetType falls back to hours instead of failing.
      case _              => TimeHours
    }

  /** Calculate a difference between two timestamps, such that:
    * firstTime.plus(doDiff(firstTime, secondTime)) == secondTime.
    * In case source is unparseable, None is returned.
    */
  def doDiff(component: TimeComponent, base: java.time.LocalTime)
            (source: String): Option[BsonValue] = {
    // until counts whole units truncated toward zero and is negative when dt is before base;
    // LocalTime never wraps past midnight. Example: base 23:00, source 01:30 gives -21 in Hours
    // and -1290 in Minutes, and base 00:00, source 01:30 gives 1 in Hours.
    def diffImpl(dt: java.time.LocalTime, unit: java.time.temporal.ChronoUnit): Option[Long] =
      Try { base.until(dt, unit) }.toOption

    TimeUtil.maybeParse(source)
      .flatMap { dt =>

        component match {
          case TimeHours   => diffImpl(dt, java.time.temporal.ChronoUnit.HOURS)
          case TimeMinutes => diffImpl(dt, java.time.temporal.ChronoUnit.MINUTES)
          case TimeSeconds => diffImpl(dt, java.time.temporal.ChronoUnit.SECONDS)
          case TimeMillis  => diffImpl(dt, java.time.temporal.ChronoUnit.MILLIS)
        }
      }
      .map(n => BsonInt64(n))
  }
}
