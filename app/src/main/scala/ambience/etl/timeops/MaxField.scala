/*
 * Builds a time step that writes the result of Max.max on two time fields into a third field.
 * buildPanel and savePanel move the three field names between the step's JSON and a three-field
 * text panel. build decodes the same JSON and turns it into a stream transform through run.
 */
package ambience.etl.timeops

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.bson.BsonETL
import ambience.panel.Panel
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import com.alvator.arch.LogMessage
import cats.implicits._

//Copies the maximum of 2 time fields into a 3rd
object MaxField extends PanelBuilder {
  val stepType = ETLStepType("time.MaxField")

  case class Info(field1: String = "", field2: String = "", destField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON is missing or does not decode, an all-blank Info is used, so the panel
    // still opens with empty fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field1 = PanelItem.text("field1", "Time Field 1", info.field1)
    val field2 = PanelItem.text("field2", "Time Field 2", info.field2)
    val destination = PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(field1, field2, destination)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    // A decode failure becomes Left with the circe message; on success only the step's json is
    // replaced.
    Task { results.as[Info].bimap(
      err => err.message,
      info => step.copy(
        json = info.asJson
      )
    )}
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A blank destination skips the per-record mapping, and cxt.logStart receives the stream with
    // a warning instead.
    if (info.destField.isEmpty)
      cxt.logStart(from, LogMessage.Warn("Blank destination field name"))
    else
      from.map { doc =>
        val optResult = for {
          field1 <- TimeUtil.fromDoc(doc, info.field1)
          field2 <- TimeUtil.fromDoc(doc, info.field2)
        } yield BsonETL.put(doc, info.destField, TimeUtil.toBson(Max.max(field1, field2)))

        // If either TimeUtil.fromDoc lookup yields nothing, the record is emitted unchanged rather
        // than dropped.
        optResult.getOrElse(doc)
      }
}
