/*
 * Compares two fields of each ETL record with a test that subclasses supply, and writes the
 * Boolean outcome into a third field. The step's JSON decodes to Info; build wires run into the
 * flow, while buildPanel and savePanel edit the same three Info fields as text items.
 */
package ambience.etl
package compare

import ambience.bson.BsonETL
import ambience.etl.compare.CompareFieldsStep.Info
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.given
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonValue}

abstract class CompareFieldsStep extends PanelBuilder:

  val stepType: ETLStepType
  def compare(lhs: BsonValue, rhs: BsonValue): Boolean

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step); on success, run with the decoded
    // Info becomes the flow.
    step.json.as[Info].bimap(error(step), run)

  // Records are left unchanged when either field is missing
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty resultField passes the stream through without comparing anything.
    if info.resultField.nonEmpty then from.map { doc =>
      (for
        lhs <- BsonETL.get(doc, info.lhs)
        rhs <- BsonETL.get(doc, info.rhs)
      yield compare(lhs, rhs))
        .map(result => BsonETL.put(doc, info.resultField, BsonBoolean(result)))
        .getOrElse(doc)
    } else from

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Config that fails to decode falls back to a default Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val lhs = PanelItem.text("lhs", "First Field", info.lhs)
    val rhs = PanelItem.text("rhs", "Second Field", info.rhs)
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(items = List(lhs, rhs, resultField)))

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns its message as Left; otherwise the step keeps its other fields and
    // takes the re-encoded Info as its JSON.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

object CompareFieldsStep:

  final case class Info(lhs: String = "", rhs: String = "", resultField: String = "result")
