/*
 * A validation step whose settings are a list of field names. build decodes them into Info, and
 * run checks each record as it passes. The panel edits the same list, which is saved back as the
 * step's JSON.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonNull

/** Marks records lacking any of the listed fields (absent or null) with one issue naming them all. */
object MandatoryFields extends PanelBuilder {
  val stepType = ETLStepType("validation.MandatoryFields")

  case class Info(fields: List[String] = Nil)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.textList("fields", "Mandatory Fields", info.fields))))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      // The configured order is kept: with fields [a, b, c], b null and c absent, missing is [b,
      // c].
      val missing = info.fields.filter { field =>
        BsonETL.get(doc, field) match {
          case None | Some(_: BsonNull) => true
          case _                        => false
        }
      }
      // A record with nothing missing passes through untouched, so an empty field list marks no
      // record.
      if (missing.isEmpty) doc
      else ValidationCategory.invalid(doc, Messages.missingFields(doc, missing))
    }
}
