/*
 * Keeps ETL records unless the configured field holds a boolean false, and offers a one-field
 * panel for choosing that field. The panel is filled from the step's stored JSON, submitted
 * results are decoded back into that JSON, and build decodes the same JSON into the filter.
 */
package ambience
package etl
package booleanops

import io.circe.generic.auto._
import org.bson.BsonBoolean
import serverui._
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import panel.Panel

object Retain extends PanelBuilder with LoggingHelper2 {
  case class Info(field1: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to an empty field name, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field1 = PanelItem.text("field1", "Field", info.field1)
    Task(Panel(List(field1)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results
        .as[Info]
        .bimap(failure => failure.message, info => step.copy(json = info.asJson))
    }
  }

  override def stepType: ETLStepType = ETLStepType("boolean.Retain")

  // Records without a boolean in the field are kept.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.filter { record =>
      // A true value keeps the record and false drops it.
      record.get[BsonBoolean](info.field1).map(_.getValue()).getOrElse(true)
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step
      .json
      .as[Info]
      .bimap(error(step, _), run)
}
