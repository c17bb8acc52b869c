/*
 * Shifts a time string in a record field forward or back by a fixed offset of hours, minutes and
 * seconds, as a configurable ETL step. buildPanel turns the step's stored JSON into form items.
 * savePanel decodes the submitted form into Info and stores it back on the step. build decodes the
 * same JSON and returns run with that config as the record flow.
 */
package ambience.etl.timeops

import java.time.Duration

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.timeops.TimeUtil.df
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object AddSubtract extends PanelBuilder {
  val stepType = ETLStepType("time.Add-Subtract")

  case class Info(
      sourceField: String = "",
      op: String = "Add",
      hours: Int = 0,
      mins: Int = 0,
      secs: Int = 0,
      destField: String = ""
  )

  val ops: Array[String] = Array("Add", "Subtract")
  /**
   * Each choice's value equals its label, so op is stored as "Add" or "Subtract", which
   * getAdjustment compares against.
   */
  val selectChoices: List[SelectChoice] = ops.toList.map(k => SelectChoice(k, Json.fromString(k)))

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that fails to decode gives a default form instead of an error, unlike build.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName = PanelItem.text("sourceField", "Time Field", info.sourceField)
    val operation = PanelItem.select("op", "Operation", Json.fromString(info.op), selectChoices)
    val hours = PanelItem.integer("hours", "Hours", info.hours)
    val mins = PanelItem.integer("mins", "Minutes", info.mins)
    val secs = PanelItem.integer("secs", "Seconds", info.secs)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task {
      Panel(
        List(fieldName, operation, hours, mins, secs, destination)
      )
    }
  }

  /**
   * Yields Left with the decode message, or Right with the step whose json holds the re-encoded
   * Info.
   */
  def savePanel(cxt: Context, step: ETLStep, results: Json) = Task {
    results
      .as[Info]
      .bimap(
        { err => err.message },
        { info => step.copy(json = info.asJson) }
      )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json
      .as[Info]
      .bimap(
        { err =>
          error(step, err)
        },
        { info =>
          run(info)
        }
      )
  }

  /**
   * Curried so build can hand over run(info) as the flow function; the offset is computed once,
   * not per record.
   */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val column: String = info.sourceField.trim
    val dest: String = info.destField.trim
    val adjustment: Duration = getAdjustment(info)

    // If the field is missing, not a string or not a parsable time, we leave the record alone.
    from.map { record =>
      val source: Option[String] = record.get[BsonString](column).map(_.getValue)
      val result: Option[String] = source.flatMap(TimeUtil.maybeParse).map(_.plus(adjustment)).map(df.format)

      result match {
        // A blank destField means the shifted value overwrites the source field.
        case Some(value) if dest.nonEmpty => BsonETL.put(record, dest, BsonString(value))
        case Some(value)                  => BsonETL.put(record, column, BsonString(value))
        case None                         => record
      }
    }
  }

  def getAdjustment(info: Info): Duration = {
    // For example, 1 hour, 2 minutes and 3 seconds gives 3600 + 120 + 3 = 3723 seconds; any op
    // other than "Subtract" adds.
    val raw = Duration.ofSeconds(info.hours * 60 * 60 + info.mins * 60 + info.secs)
    if (info.op == "Subtract") raw.negated() else raw
  }

}
