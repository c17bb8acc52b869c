/*
 * Builds an ETL validation step that checks whether a chosen field of each record holds a 32-bit
 * integer from an allowed list. The step's settings are a field name plus allowed values kept as
 * strings. They are stored as the step's JSON, edited through a two-item panel, and turned by
 * build into a stream transform. Passing records go through unchanged, and failing ones are marked
 * invalid with the sorted allowed integers.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonInt32
object IntegerValues extends PanelBuilder {

  override val stepType: ETLStepType = ETLStepType("validation.IntegerValues")

  /** @param field name of required field
    * @param values list of numbers in string format
    */
  case class Info(field: String = "", values: List[String] = Nil)
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to an empty Info, so the panel still opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val field       = PanelItem.text("field", "Integer Field", info.field)
    val valuesField = PanelItem.textList("values", "Allowed values", info.values)

    Task(Panel(field :: valuesField :: Nil))
  }

  override def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  override def build(
      cxt: Context,
      step: ETLStep
  ): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError, while success partially applies run to get the
    // record-stream transform.
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(info) _
      )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // values that do not parse as integers are ignored
    val choices = info.values.toSet.flatMap((s: String) => s.toIntOption)
    from.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(n: BsonInt32) =>
          val v = n.getValue
          if (!choices.contains(v)) {
            val msg = Messages.integerChoiceExpected(doc, info.field, choices.toList.sorted, Some(v))
            ValidationCategory.invalid(doc, msg)
          } else {
            doc
          }
        // A missing field or a non-Int32 value, such as an Int64 or a string, is invalid and
        // reports no actual value.
        case _                  =>
          val msg = Messages.integerChoiceExpected(doc, info.field, choices.toList.sorted, None)
          ValidationCategory.invalid(doc, msg)
      }
    }
  }

}
