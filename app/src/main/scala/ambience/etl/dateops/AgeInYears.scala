/*
 * Adds each record's age in completed years, computed from a date string field, under an output
 * field as a 32-bit integer. The panel methods load and store the step's JSON settings as Info,
 * and build decodes the same JSON and hands it to run, which maps every record.
 */
package ambience
package etl
package dateops

import ambience.bson._, BsonETL._

import io.circe._, io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._

import java.time._

import cats.implicits._

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object AgeInYears extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("date.AgeInYears")

  case class Info(
    dateField: String = "",
    outputField: String = "Age"
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to Info defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val dateField =
      PanelItem.text(id = "dateField", label = "Date Field", value = info.dateField)
    val outputField =
      PanelItem.text(id = "outputField", label = "Output Field", value = info.outputField)
    Task(Panel(items = List(dateField, outputField)))
  }

  override def savePanel(
    cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise run applied to the decoded Info becomes the
    // flow.
    step.json.as[Info].bimap(err => error(step)(err), run)

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Today is read once per run call, so all records share one reference date.
    val today = LocalDate.now
    if (info.dateField.isEmpty || info.outputField.isEmpty) from
    else
      from.map { doc =>
        // If the lookup or the date parse gives nothing, the record passes through unchanged.
        doc.get[BsonString](info.dateField).map(_.getValue).flatMap(DateUtil.maybeParse) match {
          case Some(date) =>
            // Period counts only completed years, so a date one day short of its anniversary
            // yields one year fewer.
            put(doc, info.outputField, new BsonInt32(Period.between(date, today).getYears))
          case None => doc
        }
      }
  }
}
