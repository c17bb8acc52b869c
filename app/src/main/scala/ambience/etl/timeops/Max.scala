/*
 * Builds an ETL step that writes the later of a record's time field and a fixed configured time
 * into an output field. Its settings live in the step's JSON as Info. buildPanel shows them as
 * three text items, and savePanel decodes edits back into the step. build parses the configured
 * time once and returns run, partially applied, as the flow.
 */
package ambience.etl.timeops

import java.time.LocalTime

import ambience.bson.BsonETL
import ambience.etl.BuildError
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/**
  * Returns the maximum of a source time field and a provided value.
  */
object Max extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("time.Max")

  case class Info(sourceField: String = "",
                  param: String = "",
                  destField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the JSON does not decode, the panel shows all three fields blank.
    val info = step.json.as[Info].toOption getOrElse Info()
    val fieldName = PanelItem.text("sourceField", "Time Field", info.sourceField)
    val param = PanelItem.text("param", "Time Value", info.param)
    val destination = PanelItem.text("destField", "Output Field", info.destField)
    Task {
      Panel(List(fieldName, param, destination))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes Left with circe's message; on success the step's JSON is
      // replaced by the re-encoded Info.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson))
    }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Right(info) =>
        // An unparsable time value fails the build, so records never see it.
        TimeUtil.maybeParse(info.param) match {
          case Some(testTime) => Right(run(cxt, info, testTime))
          case None => Left(BuildError("Can't parse date: " + info.param, Some(step)))
        }
      case Left(err) => Left(error(step, err))
    }

  def run(cxt: Context, info: Info, testTime: LocalTime)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A blank source or output name hands the stream to cxt.logStart with a warning instead of
    // mapping records.
    if (info.sourceField.isEmpty)
      cxt.logStart(from, LogMessage.Warn("Blank source field name"))
    else if (info.destField.isEmpty)
      cxt.logStart(from, LogMessage.Warn("Blank destination field name"))
    else
      from.map { doc =>
        TimeUtil.fromDoc(doc, info.sourceField) match {
          case Some(fieldDate) =>
            BsonETL.put(doc, info.destField, TimeUtil.toBson(max(fieldDate, testTime)))
          // Records without a readable source time pass through unchanged.
          case None => doc
        }
      }

  def max(a: LocalTime, b: LocalTime): LocalTime =
    // For example, max(10:00, 09:30) gives 10:00; equal times return b.
    if (a isAfter b) a else b
}
