/*
 * Divides one Int32 record field by another and writes the quotient and remainder into the
 * configured fields. The settings live in Info, stored as the step's JSON. The panel methods read
 * Info into four text items and write edited results back into the step. build decodes the same
 * JSON and returns run, partly applied, as the record flow.
 */
package ambience.etl.number.integerops

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Util}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

object DivideRemainderField extends PanelBuilder {
  val stepType = ETLStepType("number.integer.DivideRemainderField")

  case class Info(numeratorField: String   = "",
                  denominatorField: String = "",
                  resultField: String      = "",
                  remainderField: String   = "")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json  = step.json
    // Step JSON that fails to decode shows an empty form instead of failing.
    val info  = json.as[Info].toOption.getOrElse(Info())
    val items = {
      val numeratorField = PanelItem.text("numeratorField", "Numerator Field", info.numeratorField)
      val denominatorField =
        PanelItem.text("denominatorField", "Denominator Field", info.denominatorField)
      val resultField    = PanelItem.text("resultField", "Result Field", info.resultField)
      val remainderField = PanelItem.text("remainderField", "Remainder Field", info.remainderField)
      List(
        numeratorField,
        denominatorField,
        resultField,
        remainderField
      )
    }
    Task(Panel(items))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes its message string; on success only the step's json is replaced.
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure is turned into a BuildError through error(step).
    step.json.as[Info].bimap(err => error(step)(err), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without both input field names, every record passes through untouched.
    if (info.numeratorField.isEmpty || info.denominatorField.isEmpty) from
    else {
      // Both names are Options; an output whose name yields None is simply not written.
      val result    = Util.safeFieldName(info.resultField)
      val remainder = Util.safeFieldName(info.remainderField)
      from.map { doc =>
        // Only present when both fields exist as BsonInt32; any other type or a missing field
        // yields None.
        val optPair = doc
          .get[BsonInt32](info.numeratorField)
          .map(_.getValue)
          .flatMap { num =>
            doc.get[BsonInt32](info.denominatorField).map(_.getValue).map(denom => (num, denom))
          }
        optPair match {
          // a zero denominator leaves the record unchanged
          case Some((num, denom)) if denom != 0 =>
            val extras =
              // Int division truncates toward zero, for example -7 / 2 gives -3 with remainder -1;
              // Int.MinValue / -1 overflows back to Int.MinValue.
              List(result.map(r => r -> BsonInt32(num / denom)),
                   remainder.map(r => r -> BsonInt32(num % denom))).flatten
            doc ++ extras
          case _ => doc
        }

      }
    }

}
