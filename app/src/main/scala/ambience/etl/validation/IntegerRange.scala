/*
 * Checks that a configured field of each ETL record holds a 32-bit integer within an inclusive
 * min/max range, and supplies the settings panel for that check. The panel shows the step's stored
 * settings, saving writes the form results back as the step's JSON, and build decodes that JSON
 * into the record flow.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import ambience.etl.validation.ValidationCategory._
import cats.implicits._
import io.circe.syntax._
import io.circe.generic.auto._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonInt32

object IntegerRange extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("validation.IntegerRange")

  case class Info(field: String = "", min: Int = 0, max: Int = 100)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Stored JSON that doesn't decode falls back to the defaults instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val numberField = PanelItem.text("field", "Integer Field", info.field)
    val minField = PanelItem.integer("min", "Minimum", info.min, true)
    val maxField = PanelItem.integer("max", "Maximum", info.max, true)
    Task(Panel(List(numberField, minField, maxField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode errors become a BuildError; on success, run is partially applied to give the flow.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(info)
    )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.map {
    doc =>
      BsonETL.get(doc, info.field) match {
        case Some(n: BsonInt32) =>
          val v = n.getValue
          // Both bounds are inclusive: with min 0 and max 100, a value of 100 passes and 101 is
          // marked invalid.
          if (v < info.min || v > info.max) {
            val msg = Messages.numberRangeExpected(doc, info.field, "Integer", info.min.toString, info.max.toString, Some(v.toString))
            invalid(doc, msg)
          } else doc
        // A missing field or a non-Int32 value, such as a BsonInt64 or a string, is also invalid,
        // and its message carries no actual value.
        case _ =>
          val msg = Messages.numberRangeExpected(doc, info.field, "Integer", info.min.toString, info.max.toString, None)
          invalid(doc, msg)
      }
  }
}
