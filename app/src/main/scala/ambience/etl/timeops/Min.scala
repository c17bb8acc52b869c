/*
 * An ETL step that writes, into an output field of each record, the earlier of that record's time
 * field and one fixed configured time. buildPanel turns the step's JSON into a Info-backed form,
 * and savePanel decodes the edited form back into the step's JSON. build parses the configured
 * time once and hands it to run, which maps the record stream. If either field name is blank, run
 * passes the stream to cxt.logStart with a warning instead of mapping it.
 */
package ambience
package etl
package timeops

import io.circe.generic.auto._
import java.time.LocalTime
import monix.eval.Task
import monix.reactive.Observable

import ambience.bson.BsonETL._
import ambience.etl.serverui._
import ambience.panel.Panel

object Min extends PanelBuilder {
  val stepType = ETLStepType("time.Min")

  case class Info(
    sourceField: String = "",
    param: String = "",
    destField: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or malformed step JSON falls back to an all-blank form instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val fieldName = PanelItem.text("sourceField", "Time Field", info.sourceField)
    val param = PanelItem.text("param", "Time Value", info.param)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(fieldName, param, destination)))
  }
  
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: io.circe.Json): Task[Either[String, ETLStep]] = Task {
    import io.circe.syntax._

    results.as[Info]
      .left.map { _.message }
      .map { info => step.copy(json = info.asJson) }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info] match {
      case Right(info) =>
        // An unparseable configured time fails the build here, so run only ever receives a valid
        // LocalTime.
        TimeUtil.maybeParse(info.param) match {
          case Some(testTime) =>
            Right(run(cxt, info, testTime))
          case None =>
            Left(BuildError(s"Can't parse date: ${info.param}", Some(step)))
        }
      case Left(err) =>
        Left(error(step, err))
    }
  }

  def run(cxt: Builder.Context, info: Info, testDate: LocalTime)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    if (info.sourceField.isEmpty) {
      cxt.logStart(
        from,
        com.alvator.arch.LogMessage.Warn("Blank source field name")
      )
    } else if (info.destField.isEmpty) {
      cxt.logStart(
        from,
        com.alvator.arch.LogMessage.Warn("Blank destination field name")
      )
    } else {
      from.map { doc =>
        // Records whose source field is absent or not a readable time pass through unchanged.
        TimeUtil.fromDoc(doc, info.sourceField) match {
          case Some(fieldDate) =>
            doc.put(info.destField, TimeUtil.toBson(min(fieldDate, testDate)))
          case None => doc
        }
      }
    }
  }

  /**
   * For example, 09:30 and 10:00 give 09:30; equal times return b, which has the same value.
   */
  def min(a: LocalTime, b: LocalTime): LocalTime = if (a.isBefore(b)) a else b
}
