/*
 * Provides an ETL step that negates a boolean field. The panel edits the step's input and output
 * field names, and savePanel stores the submitted form back as the step's JSON. build decodes the
 * same Info and wraps run as a flow over the record stream.
 */
package ambience.etl.booleanops

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean

object NotOperation extends PanelBuilder with LoggingHelper2 {

  import PanelBuilder.Context

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the defaults "input" and "output", so the panel still
    // opens.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val input  = PanelItem.text("input", "Input Field:", info.input)
    val output = PanelItem.text("output", "Output Field:", info.output)
    Task(Panel(List(input, output)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes Left with circe's message, and only json changes in the copied
      // step.
      results.as[Info].leftMap(_.message).map(info => step.copy(json = info.asJson))
    }

  override def stepType: ETLStepType = ETLStepType("boolean.Not")

  case class Info(input: String = "input", output: String = "output")

  // Writes the negation of the boolean in the input field to the output field;
  // records without a boolean input pass through unchanged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val input  = info.input
    val output = info.output

    from.map { record =>
      // An empty field name makes the step a pass-through.
      if(input.isEmpty || output.isEmpty)
        record
      else {
        val e = record.get[BsonBoolean](input).map(_.getValue)
        e match {
            // For example, true in the input field puts false in the output field.
            case Some(b) => BsonETL.put(record, output, BsonBoolean(!b))
            case None => record
          }
      }
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .leftMap(err => error(step, err))
      .map { info => from =>
        {
          NotOperation.run(info)(from)
        }
      }
}
