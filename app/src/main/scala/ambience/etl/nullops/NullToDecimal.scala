/*
 * Configures and runs an ETL step that replaces a null field with a Decimal128. buildPanel turns
 * the step's JSON into a two-item editing panel, savePanel writes the submitted values back as
 * that JSON, and build decodes the same JSON into Info and returns run as the record flow.
 */
package ambience.etl.nullops

import ambience.bson.BsonETL.put
import ambience.etl.{BuildError, BsonFlow, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull
import org.mongodb.scala.bson.BsonDecimal128

object NullToDecimal extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("null.ToDecimal")

  case class Info(
      field: String = "",
      value: String = "0"
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Missing or malformed JSON falls back to the defaults, an empty field and "0".
    val Info(fld, initVal) = json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text(id = "field", label = "Field", value = fld)
    val value =
      PanelItem
        .decimal128(id = "value", label = "Value", value = initVal)

    Task(Panel(List(field, value)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with circe's message; on success the step keeps the re-encoded
    // Info.
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

  // Replaces a null value in the configured field with the configured decimal
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from map { doc =>
      doc.get[BsonNull](info.field) match {
        // Records where no BsonNull is found pass through unchanged.
        case None    => doc
        case Some(_) => put(doc, info.field, BsonDecimal128(info.value))
      }
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // run(info) _ partially applies run, leaving the Observable argument open.
    step.json.as[Info].bimap(err => error(step, err), info => run(info) _)

}
