/*
 * Keeps a Double running total of a configured field across a record stream, reusing FloatRetain's
 * panel and Info settings. The build method decodes Info from the step JSON, and decode errors
 * become a BuildError. The run method maps each record in order, adds its value to one mutable sum
 * per stream, and writes that sum back.
 */
package ambience
package etl
package number
package floatops

/* Ambience Imports */
import ambience.bson.BsonETL._
import etl.Builder.Context
import etl.serverui.PanelBuilder
import panel.Panel
import FloatRetain.Info

/* Cats Imports */
import cats.implicits._

/* Circe Imports */
import io.circe.Json
import io.circe.generic.auto._

/* Monix Imports */
import monix.eval.Task
import monix.reactive.Observable

object Accumulate extends PanelBuilder {
  val stepType = ETLStepType("number.float.Accumulate")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    FloatRetain.buildPanel(cxt, step)
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    FloatRetain.savePanel(cxt, step, results)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run)

  /* Stateful pipe: the running sum is kept across records */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import org.bson._
    import org.mongodb.scala.bson.BsonDouble

    var runningSum: Double = 0
    from.map { doc =>
      doc.get(info.field) match {
        case Some(v) => v match {
          case i: BsonInt32   => runningSum += i.getValue.toDouble
          case l: BsonInt64   => runningSum += l.getValue.toDouble
          case d: BsonDouble  => runningSum += d.getValue
          // Decimal128 values land here too, so they add nothing, unlike the decimal variant.
          case _              => // Other types are ignored
        }
        case None => // ignore
      }
      // Every record gets the total so far, even when its own field was missing; an empty
      // resultField overwrites the source field.
      doc.put(if (info.resultField.isEmpty) info.field else info.resultField, BsonDouble(runningSum))
    }
  }

}
