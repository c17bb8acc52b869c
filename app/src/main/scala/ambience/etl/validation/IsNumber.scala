/*
 * Validates that one configured field of each record holds a numeric BSON value, and supplies the
 * panel for editing that field. The panel reads and writes the step's JSON as Info, and build
 * decodes the same JSON to wrap run as the flow. Records whose field is absent, null or
 * non-numeric are marked invalid; the others pass through unchanged.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object IsNumber extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("validation.IsNumber")

  case class Info(
    field: String = "",
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that is missing or fails to decode falls back to an empty field name instead of an
    // error.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Field", info.field)
    Task(Panel(List(field)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )

  /** Builds a pipeline step for this config. */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(info)(from))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Matched against the BsonType's toString name, so only these four types count as numbers.
    val numTypes = List("DECIMAL128", "DOUBLE", "INT32", "INT64")
    from
      .map { doc =>
        BsonETL.get(doc, info.field) match {
          case Some(value) if value != null =>
            val t = value.getBsonType().toString
            if (!numTypes.contains(t)) ValidationCategory.invalid(doc, Messages.numberExpected(doc, info.field, Some(t)))
            else doc
          // An absent or null value gets no type in its message, unlike the non-numeric case.
          case _ => ValidationCategory.invalid(doc, Messages.numberExpected(doc, info.field, None))
        }
      }
  }
}
