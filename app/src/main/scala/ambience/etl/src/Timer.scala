/*
 * Turns each incoming record into a repeating stream of copies tagged with a tick count. The
 * step's JSON is merged over the defaults, decoded into `Info`, and its interval in seconds drives
 * both the stream and a settings panel, which offers a fixed list of choices and writes the chosen
 * value back into the step.
 */
package ambience.etl.src

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import ambience.etl._
import ambience.panel.Panel
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt64
import scala.concurrent.duration._

object Timer extends Builder with PanelBuilder {

  val stepType: ETLStepType = ETLStepType("src.Timer")

  final case class Info(intervalSecs: Int = 60)

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step values override the defaults, so a step JSON of `{}` decodes to a 60-second interval
    // rather than failing.
    val json = InfoJson deepMerge step.json
    json.as[Info].bimap(
      err => error(step, err),
      info => (from: Observable[ETLRecord]) => run(info)(from)
    )
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON still gets a panel, preselected at the 60-second default.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val selField = PanelItem.select("intervalSecs", "Interval", Json.fromInt(info.intervalSecs), Choices)
    Task(Panel(selField :: Nil))
  }

  /**
   * The step JSON is replaced by the re-encoded `Info`, so any keys other than `intervalSecs` are
   * dropped.
   */
  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Every incoming record starts its own ticker, re-emitting the record with the tick index each interval
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mergeMap merges the tickers, so every record's ticker keeps emitting and the output never
    // completes.
    from.mergeMap { doc =>
      // The tick index counts up from 0 per record; with a 5-second interval it rises by one every
      // 5 seconds.
      Observable.interval(FiniteDuration(info.intervalSecs, SECONDS)).map(value => toRecord(doc)(value))
    }

  private def toRecord(doc: ETLRecord)(value: Long): ETLRecord =
    // Any existing `timerIdx` field in the record is overwritten.
    doc.updated("timerIdx" -> BsonInt64(value))

  val Choices = List(
    Panel.SelectChoice("1 Second", Json.fromInt(1)),
    Panel.SelectChoice("5 Seconds", Json.fromInt(5)),
    Panel.SelectChoice("10 Seconds", Json.fromInt(10)),
    Panel.SelectChoice("15 Seconds", Json.fromInt(15)),
    Panel.SelectChoice("20 Seconds", Json.fromInt(20)),
    Panel.SelectChoice("30 Seconds", Json.fromInt(30)),
    Panel.SelectChoice("1 Minute", Json.fromInt(60)),
    Panel.SelectChoice("2 Minutes", Json.fromInt(120)),
    Panel.SelectChoice("5 Minutes", Json.fromInt(300)),
    Panel.SelectChoice("10 Minutes", Json.fromInt(600)),
    Panel.SelectChoice("15 Minutes", Json.fromInt(900)),
    Panel.SelectChoice("30 Minutes", Json.fromInt(1800)),
    Panel.SelectChoice("1 Hour", Json.fromInt(3600))
  )

  /**
   * Default settings as JSON, used as the merge base in `build`.
   */
  val InfoJson: Json = Info().asJson
}
