/*
 * Validates that a configured field of each ETL record holds a BSON double within a min/max range.
 * The settings are stored as JSON on the step: buildPanel shows them in a three-field editor,
 * savePanel decodes the submitted values back into the step, and build decodes them again to wire
 * run into the record stream. Failing records are kept but marked invalid.
 */
package ambience.etl.validation
import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDouble

object DoubleRange extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("validation.DoubleRange")

  /**
   * min and max stay strings until run parses them, so bounds that do not parse can still be
   * saved.
   */
  case class Info(field: String = "", min: String = "0.00", max: String = "100.00")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the editor shows the defaults instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val numberField = PanelItem.text("field", "Double Field", info.field)
    val minField = PanelItem.double("min", "Minimum", info.min, optional = true)
    val maxField = PanelItem.double("max", "Maximum", info.max, optional = true)

    Task(Panel(List(
      numberField,
      minField,
      maxField
    )))
  }

  override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _),
      info => run(cxt)(info)
    )

  // Marks records whose field is not a double within [min, max] as invalid
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Bounds are inclusive: with min 0.00 and max 100.00, a value of 100.0 passes and 100.01 is
    // marked invalid.
    info.min.toDoubleOption match {
      case Some(min) =>
        info.max.toDoubleOption match {
          case Some(max) =>

            from.map { doc => BsonETL.get(doc, info.field) match {
              case Some(n: BsonDouble) =>
                val v = n.getValue
                if (v < min || v > max) {
                  ValidationCategory.invalid(doc,
                    Messages.numberRangeExpected(doc, info.field, "Double", info.min, info.max, Some(v.toString)))
                } else doc

              // A missing field or any other BSON type, int32 included, is marked invalid with no
              // value in the message.
              case _ =>
                ValidationCategory.invalid(doc,
                  Messages.numberRangeExpected(doc, info.field, "Double", info.min, info.max, None))
            }}

          // When a bound does not parse, no record is checked; the stream goes to cxt.logStart
          // with an error naming that bound.
          case None =>
            cxt.logStart(from, Error(s"Maximum:${info.max} is not a double"))
        }

      case None =>
        cxt.logStart(from, Error(s"Minimum:${info.min} is not a double"))
    }
  }
}
