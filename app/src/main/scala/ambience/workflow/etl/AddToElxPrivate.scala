/*
 * Defines an ETL step, configured by a list of field names, that passes every record through
 * addToElxPrivate with those names; explain describes this as copying the fields from elxEvent to
 * elxPrivate. The step's settings live as JSON on the ETLStep and decode to Info. The panel edits
 * that list, savePanel writes it back, and build decodes it into a flow.
 */
package ambience.workflow.etl

import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.workflow.etl.Util.addToElxPrivate
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object AddToElxPrivate extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("workflow.AddToElxPrivate")

  final case class Info(fields: List[String] = Nil)

  override def explain(step: ETLStep): Task[Option[String]] = {
    val info =
      // Missing or undecodable JSON falls back to an empty list, so the explanation shows an empty
      // field list instead of failing.
      step.json.as[Info].toOption.getOrElse(Info())
    Task.now(Some(s"Copy <pre>${info.fields.mkString(", ")}</pre> from elxEvent to elxPrivate"))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val output = PanelItem.textList("fields", "Fields", info.fields)
    Task(Panel(List(output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with circe's message; on success the step JSON is replaced
      // by the re-encoded Info, so keys other than fields are dropped.
      results.as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Emits exactly one record per input, in the same order.
    from.map { doc => addToElxPrivate(info.fields, doc) }

  /**
   * Unlike explain and buildPanel, build has no fallback: bad JSON yields a BuildError via
   * error(step).
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step
      .json
      .as[Info]
      .bimap(
        error(step),
        info => run(cxt, info)
      )
}
