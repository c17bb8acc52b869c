/*
 * Builds a flow stage that replaces an integer field with its running total, reusing the IntRetain
 * panel and its decoded settings; a step's JSON that fails to decode becomes a build error instead
 * of a flow.
 */
package ambience.etl.number.integerops

import ambience.etl.serverui.PanelBuilder
import PanelBuilder.Context
import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.bson.BsonETL._
import ambience.panel._
import ambience.etl.Builder
import monix.reactive.Observable
import org.mongodb.scala.bson._
import io.circe.Json
import monix.eval.Task

object Accumulate extends PanelBuilder {

  val stepType = ETLStepType("number.integer.Accumulate")

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    IntRetain.buildPanel(cxt, step)

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    IntRetain.savePanel(cxt, step, results)

  import io.circe.generic.auto._
  import cats.implicits._

  def build(cxt: Builder.Context, step: ETLStep): Either[ambience.etl.BuildError, BsonFlow] =
    step.json
      .as[IntRetain.Info]
      .bimap(error(step), run)

  def run(info: IntRetain.Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The sum starts fresh each time a source is passed in; Int32 inputs 2, missing, 5 give 2, 2,
    // 7, and Int addition wraps on overflow.
    var runningSum = 0
    from.map { doc =>
      get(doc, info.field) match {
        case Some(b: BsonInt32) => runningSum += b.getValue
        case _ => ()
      }
      // With an empty resultField the total overwrites the source field.
      put(doc, if (info.resultField.isEmpty) info.field else info.resultField, BsonInt32(runningSum))
    }
  }
}
