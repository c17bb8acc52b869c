/*
 * Totals a configured numeric field across a record stream and writes each record's running total
 * as a Decimal128. The panel and the Info settings come from DecimalRetain. build decodes Info
 * from the step JSON and turns a decode failure into a BuildError. run holds one mutable
 * BigDecimal per stream it is applied to.
 */
package ambience
package etl
package number
package decimalops

/* Ambience Imports */
import ambience.bson.BsonETL._
import etl.Builder.Context
import etl.serverui.PanelBuilder
import panel.Panel
import DecimalRetain.Info

/* Cats Imports */
import cats.implicits._

/* Circe Imports */
import io.circe.Json
import io.circe.generic.auto._

/* Monix Imports */
import monix.eval.Task
import monix.reactive.Observable

object Accumulate extends PanelBuilder {
  val stepType = ETLStepType("number.decimal.Accumulate")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    DecimalRetain.buildPanel(cxt, step)
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    DecimalRetain.savePanel(cxt, step, results)

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run)

  /* This is a stateful pipe that will keep its previous values...obviously! */
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import org.bson._
    import org.mongodb.scala.bson.BsonDecimal128

    // Starts at zero each time run receives a stream, so fields 2 then 3.5 give totals 2 and 5.5.
    var runningSum: BigDecimal = BigDecimal(0)
    from.map { doc =>
      doc.get(info.field) match {
        case Some(v) => v match {
          case i: BsonInt32      => runningSum += i.getValue
          case l: BsonInt64      => runningSum += l.getValue
          case d: BsonDouble     => runningSum += d.getValue
          case d: BsonDecimal128 => runningSum += d.getValue.bigDecimalValue
          case _                 => // No other numeric types -- ignore it
        }
        // A missing or non-numeric field leaves the sum unchanged, but the record still receives
        // the current total.
        case None => // ignore
      }
      // An empty resultField makes the total overwrite the source field.
      doc.put(if (info.resultField.isEmpty) info.field else info.resultField, BsonDecimal128(runningSum))
    }
  }
}
