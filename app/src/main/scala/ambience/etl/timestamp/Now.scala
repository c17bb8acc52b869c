/*
 * Builds an ETL step that writes the current time into a configurable column of each record,
 * defaulting to "Now". Settings come from merging the step's JSON over the defaults, are edited
 * through a one-field panel, and build turns them into a stream transformer.
 */
package ambience
package etl
package timestamp

import ambience.bson.BsonETL

import cats.implicits._

import com.alvator.arch.{Clock, Elixir}

import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonDateTime

import _root_.ambience.etl.serverui.{PanelBuilder, PanelItem}
import _root_.ambience.panel.Panel

object Now extends PanelBuilder {
  case class Info(column: String = "Now")

  val InfoJson: Json = Info().asJson

  val stepType = ETLStepType("timestamp.Now")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON overrides the defaults, so an empty object still yields column "Now".
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption getOrElse Info()
    val column = PanelItem.text("column", "To Field", info.column)
    Task(Panel(List(column)))
  }

  override def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with circe's message; on success the step's JSON is replaced
    // by the decoded settings.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // Writes the current time into the configured column of every record
  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The clock is looked up once per augment call, but now() runs per record, so records can get
    // different times.
    val clock = Elixir.get[Clock]
    from.map { doc => BsonETL.put(doc, info.column, BsonDateTime(clock.now())) }
  }

  override def build(cxt: Builder.Context, step: ETLStep) = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step)_, info => augment(info))
  }
}
