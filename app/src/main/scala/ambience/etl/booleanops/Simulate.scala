/*
 * Configures and runs an ETL step that writes a random boolean into each record. buildPanel and
 * savePanel move the step's JSON to and from Info through a one-field panel. build decodes the
 * same JSON and returns run, with that Info applied, as the flow.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

import scala.util.Random
import cats.syntax.either._

object Simulate extends PanelBuilder with LoggingHelper2 {

  /**
   * One generator is shared by every flow this object builds, so each record gets its own draw.
   */
  private val randomGen = new Random()

  case class Info(field1: String = "random1")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // A missing or undecodable config falls back to the default field "random1" instead of
    // failing.
    val info = json.as[Info].toOption.getOrElse(Info())

    val field1 = PanelItem.text("field1", "Store results to:", info.field1)
    Task(Panel(List(field1)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def stepType: ETLStepType = ETLStepType("boolean.Simulate")

  // Stores a random boolean in the configured field; records pass unchanged when no field is set.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { record =>
      if (info.field1.isEmpty) record else BsonETL.put(record)(info.field1, BsonBoolean(randomGen.nextBoolean()))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // Unlike buildPanel, a decode failure here stops the build with a BuildError.
    json.as[Info].bimap(err => error(step)(err), run)
  }
}
