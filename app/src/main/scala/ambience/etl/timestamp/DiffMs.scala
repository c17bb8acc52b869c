/*
 * Configures and runs a pipeline step that writes the millisecond difference between two date-time
 * fields of each record into a third field. The panel methods load and save an Info in the step's
 * JSON, and build decodes that JSON into the record-mapping function returned by augment.
 */
package ambience.etl.timestamp

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.Builder.{Context => BuilderContext}
import ambience.etl.serverui.PanelBuilder.{Context => PanelBuilderContext}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDateTime => DateTime}
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.collection.immutable.Document

object DiffMs extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("timestamp.DiffMs")
  case class Info(lhsField: String = "", rhsField: String = "", destField: String = "")

  override def buildPanel(cxt: PanelBuilderContext, step: ETLStep): Task[Panel] = {
    // Unreadable or absent JSON falls back to an all-empty Info, so the panel still opens with
    // blank fields.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val lhsName     = PanelItem.text("lhsField", "Left Field", info.lhsField)
    val rhsName     = PanelItem.text("rhsField", "Right Field", info.rhsField)
    val destination = PanelItem.text("destField", "(Left-Right) To Field", info.destField)
    Task(Panel(items = List(lhsName, rhsName, destination)))
  }

  override def savePanel(cxt: PanelBuilderContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

  // Writes lhs - rhs (in milliseconds) to destField; records lacking either timestamp pass through unchanged.
  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty destField turns the step into a no-op that returns the stream untouched.
    if (info.destField.isEmpty) from
    else from map { doc =>
      val optDoc = for {
        lhs <- doc.get[DateTime](info.lhsField).map(_.getValue)
        rhs <- doc.get[DateTime](info.rhsField).map(_.getValue)
      } yield BsonETL.put(doc, info.destField, BsonInt64(lhs - rhs))
      optDoc getOrElse doc
    }
  override def build(cxt: BuilderContext, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure is turned into a BuildError by error(step) instead of a flow.
    step.json.as[Info].bimap(error(step), info => augment(info) _)
}
