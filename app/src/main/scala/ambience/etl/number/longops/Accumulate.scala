/*
 * Adds up an integer field across a record stream and writes the running total into each record as
 * a 64-bit value, reusing LongRetain's panel and settings. build decodes the settings and hands
 * them to run.
 */
package ambience.etl.number.longops

import ambience.etl.number.longops.LongRetain.Info
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64
import ambience.bson.BsonETL

object Accumulate extends PanelBuilder {
  override val stepType = ETLStepType("number.long.Accumulate")
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    LongRetain.buildPanel(cxt, step)
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    LongRetain.savePanel(cxt, step, results)
  override def build(cxt: Builder.Context, step: ETLStep) =
    // A decoding failure goes through error(step, _); a success yields run, which then waits for
    // the source stream.
    step.json.as[Info].bimap(error(step, _), run)
  def run(info: Info)(from: Observable[ETLRecord]) = {
    // running total carried across all records of the stream
    var runningSum = 0L

    from
      .map { doc =>
        BsonETL.get(doc, info.field) match {
          case Some(i32: BsonInt32) => runningSum += i32.getValue
          case Some(i64: BsonInt64) => runningSum += i64.getValue
          // Missing or non-integer values add nothing, but the record still gets the current
          // total: values 3, absent, 5 give 3, 3, 8.
          case _                    => {}
        }
        // An empty resultField overwrites the source field.
        BsonETL.put(doc, if (info.resultField.isEmpty) info.field else info.resultField, BsonInt64(runningSum))
      }
  }
}
