/*
 * Defines an ETL step that merges a configured list of field names into each record. The step's
 * JSON holds an Info: explain and buildPanel read it, savePanel writes it back, and build decodes
 * it into the record flow.
 */
package ambience.workflow.etl
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

object MergeToElxPublic extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("workflow.MergeToElxPublic")

  final case class Info(fields: List[String] = Nil)

  override def explain(step: ETLStep): Task[Option[String]] = {
    // A missing or undecodable config falls back to an empty Info, so an explanation is still
    // produced.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task.now(Some(s"Merge <pre>${info.fields.mkString(", ")}</pre> from elxEvent to elxPublic"))
  }

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val output = PanelItem.textList("fields", "Fields", info.fields)

    Task(Panel(List(output)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Unlike explain, a decode failure here is returned as Left with the circe message.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.map { doc =>
      Util.mergeToElxPublic(info.fields, doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Partially applying run leaves the record-stream function that serves as the flow.
    step.json.as[Info].bimap(error(step, _), info => run(cxt, info) _)
}
