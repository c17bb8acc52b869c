/*
 * Turns a date string in each record into the first or last day of its month or year. The panel
 * methods read and write the step's JSON as Info. build decodes that same JSON and returns a flow
 * that maps every record through run. run picks a TemporalAdjuster by the op label, then parses
 * the field, adjusts it and reformats it with DateUtil.
 */
package ambience.etl.dateops

import java.time.temporal.{TemporalAdjuster, TemporalAdjusters}

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import scala.util.Try

object FirstLast extends PanelBuilder {

  /**
   * The defaults let the panel open on a step that has no JSON yet; op must match a functionMap
   * key exactly.
   */
  case class Info(sourceField:String = "", op:String = "First Day of Year", destField:String = "")

  val stepType = ETLStepType("date.FirstLast")

  /**
   * The keys are both the labels shown in the select and the values stored in Info.op, so renaming
   * a key breaks steps already saved.
   */
  val functionMap:Map[String, TemporalAdjuster] = Map[String, TemporalAdjuster](
    "First Day of Month" -> TemporalAdjusters.firstDayOfMonth(),
    "First Day of Year" -> TemporalAdjusters.firstDayOfYear(),
    "Last Day of Month" -> TemporalAdjusters.lastDayOfMonth(),
    "Last Day of Year" -> TemporalAdjusters.lastDayOfYear()
  )
  val functions:Array[String] = functionMap.keys.toArray

  val functionChoices = functions.toList.map(k => Panel.SelectChoice(k, Json.fromString(k)))

  override
  def buildPanel(cxt:PanelBuilder.Context, step: ETLStep):Task[Panel] = {

    // JSON that does not decode falls back to the defaults, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val ops = PanelItem.select("op", "Get", Json.fromString(info.op), functionChoices)
    val fieldName = PanelItem.text("sourceField", "Date Field", info.sourceField)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task{ Panel( List(ops, fieldName, destination) ) }
  }

  def savePanel(cxt:PanelBuilder.Context, step:ETLStep, results: Json):Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .left.map(_.message)
      .map{ info =>
        step.copy(json = info.asJson)
      }
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    for {
      // A decode failure becomes a BuildError here, at build time, rather than failing record by
      // record.
      info <- step.json.as[Info]
        .left.map(err => error(step, err))
    } yield (from:Observable[ETLRecord]) => run(info)(from)
  }

  def run(info:Info)(from:Observable[ETLRecord]):Observable[ETLRecord] = {
    val column = info.sourceField.trim
    val dest = info.destField.trim

    // An unknown op leaves the records unchanged
    getAdjuster(info) match {
      case Left(err) => from
      case Right(adjuster) => doOperation(adjuster, from, column, dest)
    }
  }

  private
  def doOperation(adjuster:TemporalAdjuster, from:Observable[ETLRecord],
                  column:String, dest:String):Observable[ETLRecord] = {
    from.map { record =>
      val source = record.get[BsonString](column)
        .map(_.getValue)

      // For example, a mid-May date with "Last Day of Month" becomes May 31, written back in
      // DateUtil.df's format.
      val result = source
        .flatMap(DateUtil.maybeParse)
        .map(d => adjuster.adjustInto(d))
        .map(dt => DateUtil.df.format(dt))

      // Without a destination field the source field is overwritten
      result match {
        case Some(value) if dest.nonEmpty =>
          BsonETL.put(record, dest, BsonString(value))
        case Some(value) =>
          BsonETL.put(record, column, BsonString(value))
        // The record passes on unchanged when the field is missing, is not a string, or does not
        // parse.
        case _ =>
          record
      }
    }
  }

  private
  def getAdjuster(info:Info):Either[Throwable, TemporalAdjuster] = {
    // Try turns the exception for a missing op into a Left.
    Try{
      functionMap.get(info.op)
        .getOrElse( throw new RuntimeException(s"No op: ${info.op}") )
    }.toEither
  }
}
