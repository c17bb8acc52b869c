/*
 * Builds an ETL source that re-emits the latest upstream record on a fixed interval, adding a tick
 * index and removing the daemon tick field. The panel reads and writes the same Info shape that
 * build later decodes.
 */
package ambience.etl.src

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64

import scala.concurrent.duration._

/** Re-emits the latest input record every so many seconds, tagged with an increasing timerIdx.
  */
object DaemonTimer extends Builder with PanelBuilder {
  override val stepType: ETLStepType = ETLStepType("src.DaemonTimer")

  val Choices = Timer.Choices

  final case class Info(intervalSecs: Int = 60)

  val InfoJson: Json = Info().asJson

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Step JSON is merged over the defaults, so a missing intervalSecs becomes 60; a decode
    // failure becomes a BuildError.
    InfoJson.deepMerge(step.json).as[Info]
      .bimap(err => error(step, err), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val timer = Observable.interval(FiniteDuration(info.intervalSecs, SECONDS))
    // Ticks before the first upstream record emit nothing; the tick index starts at 0.
    timer.withLatestFrom(from) { case (t, doc) => toRecord(doc)(t) }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import step.json
    // Unreadable JSON falls back to the default interval.
    val intervalSecs = json.as[Info].toOption.getOrElse(Info()).intervalSecs

    val selField = PanelItem.select("intervalSecs", "Interval", Json.fromInt(intervalSecs), Choices)
    Task(Panel(List(selField)))
  }

  override def savePanel
      (cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Saving replaces the step's whole JSON with just the Info fields.
    results.as[Info]
      .bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  // Tags the record with the tick index and drops the daemon tick field
  private def toRecord(doc: ETLRecord)(value: Long): ETLRecord =
    doc.updated("timerIdx" -> BsonInt64(value)) - ETLDaemonHelper.TICK_FIELD
}
