/*
 * Writes the natural logarithm of a numeric field into a result field of each record. The panel
 * methods load and save an Info as the step's JSON. build decodes that same JSON and passes the
 * Info to run, which maps the record stream.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.{BuildError, Builder, ETLStepType, ETLStep, ETLRecord, BsonFlow}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

/** Takes the natural logarithm of a field. */
object LogN extends PanelBuilder {

  final case class Info(
      field:  String = "",
      result: String = ""
  )

  val stepType: ETLStepType = ETLStepType("number.LogN")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decoding failure becomes a BuildError; success partially applies run to give the flow.
    step.json.as[Info].bimap(error(step, _), run)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info =
      // Undecodable step JSON falls back to blank fields, so the panel still opens.
      step.json.as[Info].toOption.getOrElse(
        Info()
      )

    val field  = PanelItem.text("field", "Field", info.field)
    val result = PanelItem.text("result", "Result", info.result)

    Task(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    }
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    def logValue(value: BsonValue): Option[BsonDouble] = {
      value match {
        // Inputs follow math.log: an int 1 gives 0.0, zero gives negative infinity, negatives give
        // NaN.
        case v: BsonDouble     => Some(BsonDouble(math.log(v.getValue)))
        case v: BsonInt32      => Some(BsonDouble(math.log(v.getValue.toDouble)))
        case v: BsonInt64      => Some(BsonDouble(math.log(v.getValue.toDouble)))
        case v: BsonDecimal128 => Some(BsonDouble(math.log(v.getValue.doubleValue())))
        // Missing or non-numeric values leave the record unchanged.
        case _                 => None
      }
    }
    // If either name is blank, records pass through untouched.
    if (info.field.nonEmpty && info.result.nonEmpty) {
      from.map { doc =>
        BsonETL
          .get(doc, info.field)
          .flatMap(logValue)
          .map(r => BsonETL.put(doc, info.result, r))
          .getOrElse(doc)
      }
    }
    else {
      from
    }
  }
}
