/*
 * An ETL step that marks each record valid or invalid from its "validationIssues" array, writing a
 * BsonBoolean under a configured field. The step's JSON decodes to Info, which buildPanel shows as
 * one text item and savePanel rebuilds from the submitted form results. build turns the same
 * config into a flow that maps every record through run.
 */
package ambience.etl.validation

import cats.implicits._
import _root_.io.circe.Json
import ambience.bson.BsonETL._
import ambience.etl.{BuildError, Builder, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.syntax._
import io.circe.generic.auto._
import monix.reactive.Observable
import monix.eval.Task
import org.mongodb.scala.bson._

/** Checks if document has validationIssues. */
object IsValid extends PanelBuilder {
  val stepType = ETLStepType("validation.IsValid")

  case class Info(
    field: String = ""
  )

  /////////////////////////////////////////////////////////////////////////////
  // Panel Builder
  /////////////////////////////////////////////////////////////////////////////
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that fails to decode falls back to the default Info, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("field", "Result Field", info.field)

    Task(Panel(
      List(field)
    ))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    }

  /////////////////////////////////////////////////////////////////////////////
  // Builder
  /////////////////////////////////////////////////////////////////////////////
  val True = BsonBoolean(true)
  val False = BsonBoolean(false)
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // Unlike buildPanel, a decode failure here is reported as a BuildError instead of a default.
    json.as[Info].bimap(
      err => error(step, err),
      info => { from => run(info)(from) }
    )
  }

  // A document without validationIssues, or with an empty list of them, is valid
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      // A record with two issues gives False, while one with an empty array gives True.
      val isValid = doc.get[BsonArray]("validationIssues") match {
        case Some(array) if array.getValues.size() == 0 =>
          True
        case Some(_) => False
        case None => True
      }
      doc.put(info.field, isValid)
    }
}
