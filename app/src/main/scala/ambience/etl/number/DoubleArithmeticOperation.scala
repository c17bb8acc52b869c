/*
 * Applies a configured numeric operand to one field of each streamed record, with subclasses
 * supplying the arithmetic and category. The step's JSON decodes into Info, which drives both the
 * editing panel (buildPanel reads it, savePanel writes panel results back) and the transform that
 * build returns. Records lacking the field, or holding null there, pass through unchanged.
 * Failures are logged and the original record is kept.
 */
package ambience
package etl
package number

import etl.serverui.PanelBuilder.Context
import etl.serverui._
import cats.implicits._
import ambience.bson.BsonETL
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.{
  BsonDecimal128,
  BsonNumber
}

import monix.eval.Task
import monix.reactive.Observable
import ambience.panel.Panel
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

abstract class DoubleArithmeticOperation extends PanelBuilder with LoggingHelper2 {

  case class Info(
      field: String = "",
      output: String = "",
      value: String = "0") {}

  val categoryType: String

  def operation(value: BsonNumber, fieldValue: BsonNumber): Either[String, BsonNumber]

  val valueFieldName = "Value"

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {

    // A step whose JSON does not decode falls back to an empty field and output with value "0", so
    // the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field   = PanelItem.text("field", "Field", value = info.field)
    val value   = PanelItem.double("value", valueFieldName, info.value)
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field, value, output)))
  }

  def savePanel(
      cxt: Context,
      step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] = {

    Task {
      results.as[Info].bimap(_.message, { info =>
        step.copy(json = info.asJson)
      })
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) = {
    from.mapEval { doc =>
      if (!doc.contains(info.field))
        Task.now(doc)
      else
        // A present but non-numeric value logs an error, and the record continues unchanged.
        doc.get[BsonNumber](info.field) match {
          case None =>
            cxt.logger
              .errorT(cxt.position, s"Field:${info.field} is not numerical")
              .map(_ => doc)
          case Some(v) =>
            if (v.isNull)
              Task.now(doc)
            else {
              // without a usable output name the result replaces the input field
              val outField = Util.safeFieldName(info.output).getOrElse(info.field)
              // The configured operand goes first and the record's number second; an operation
              // error is logged and leaves the record unchanged.
              operation(BsonDecimal128(info.value), v) match {
                case Left(msg) =>
                  cxt.logger
                    .errorT(cxt.position, msg)
                    .map(_ => doc)

                case Right(v) =>
                  Task(BsonETL.put(doc, outField, v))
              }
            }
        }
    }
  }

  /**
   * A decoding failure becomes the Left through error. Success yields a function that runs the
   * transform with the decoded Info over any source stream.
   */
  def build(cxt: Builder.Context, step: ETLStep) = {
    step.json
      .as[Info]
      .bimap(
        { err =>
          error(step, err)
        },
        { info => (from: Observable[ETLRecord]) =>
          run(cxt)(info)(from)
        })
  }

}
