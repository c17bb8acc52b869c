/*
 * Validates that a named field of each ETL record holds a string whose length lies in a configured
 * range, and supplies the editor panel for that setting. Min, max and field live in the step's
 * JSON as Info. The panel methods read and write that JSON, while build decodes it once and hands
 * run back as the record flow.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.validation.Messages.stringLengthExpected
import ambience.etl.validation.ValidationCategory.invalid
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

object StringLengthRange extends PanelBuilder {
  val stepType = ETLStepType("validation.StringLengthRange")

  case class Info(field: String = "", min: Int = 1, max: Int = 20)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON doesn't decode, the panel opens with the Info defaults rather than
    // failing.
    val info = step.json.as[Info].toOption getOrElse Info()
    val field = PanelItem.text("field", "String Field", info.field)
    val minField = PanelItem.integer("min", "Minimum Chars", info.min)
    val maxField = PanelItem.integer("max", "Maximum Chars", info.max)
    Task(Panel(field :: minField :: maxField :: Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Decode failures come back as Left with circe's message, and the step is left unchanged.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A bad config fails at build time, so run only ever gets a decoded Info.
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(info))
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map(doc => {
      BsonETL.get(doc, info.field) match {
        case Some(n: BsonString) =>
          val v = n.getValue.length()
          // Both bounds are inclusive: with min 1 and max 20, "abc" (length 3) passes while ""
          // (length 0) is marked invalid.
          if (v < info.min || v > info.max) {
            invalid(doc, stringLengthExpected(doc, info.field, info.min, info.max, Some(n.getValue)))
          } else {
            doc
          }
        // A missing field or a non-string value is also invalid, reported with no value.
        case _ => invalid(doc, stringLengthExpected(doc, info.field, info.min, info.max, None))
      }
    })
  }
}
