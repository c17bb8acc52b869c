/*
 * Applies a two-argument numeric operation to one field of each ETL record, using a long constant
 * from the step's settings, and writes the result to an output field. buildPanel fills a settings
 * form from the step's JSON, and savePanel stores the submitted form back as that JSON. build
 * decodes the same settings and hands back run as the stream stage, so all three share the Info
 * shape.
 */
package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.Util.safeFieldName
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonNumber}

abstract class LongArithmeticOperation extends PanelBuilder with LoggingHelper2 {
  val categoryType: String
  /**
   * Gets the configured constant first and the record's number second; a Left is logged against
   * the record instead of writing a value.
   */
  def operation(value: BsonNumber, fieldValue : BsonNumber): Either[String, BsonNumber];

  case class Info(field: String = "", output: String = "", value: String = "0")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to Info(), so the form opens blank with value "0".
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val value = long("value", "Value", info.value)
    val output = text("output", "Output", info.output)
    Task(Panel(List(field, value, output)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, info => {
        step.copy(json = info.asJson)
      })
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval(doc => {
      // Records without the field, or with a null there, pass through unchanged.
      if (!doc.contains(info.field)) { Task.now(doc) }
      else {
        FieldValue.getBsonFieldValue(doc, info.field) match {
          case FieldValue.Illegal =>
            cxt.logRecord(doc, Error(s"Field:${info.field} is not numerical"))
          case FieldValue.Null => Task.now(doc)
          case FieldValue.Number(value) => {
            // When safeFieldName yields nothing for the output name, the result overwrites the
            // input field.
            val outField = safeFieldName(info.output) getOrElse info.field
            operation(BsonInt64(info.value.toLong), value) match {
              case Left(msg) => cxt.logRecord(doc, Error(msg))
              case Right(v) =>
                Task.now(BsonETL.put(doc, outField, v))
            }
          }
        }
      }
    })
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError, and success gives run partly applied, waiting for the
    // record stream.
    step.json.as[Info].bimap(error(step), info => {
      run(cxt)(info)(_)
    })
  }

}
