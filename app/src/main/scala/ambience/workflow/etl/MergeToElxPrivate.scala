/*
 * Registers an ETL step whose JSON decodes to Info, a list of field names, and which passes each
 * record through mergeToElxPrivate with those fields. The panel shows the fields as a text list,
 * saving writes the submitted Info back into the step, and build turns the decoded Info into a
 * record-mapping flow.
 */
package ambience.workflow.etl

import ambience.etl._, Builder._
import ambience.etl.serverui._
import ambience.panel._
import cats.syntax.either._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import ambience.workflow.etl.Util._
import monix.eval.Task
import monix.reactive.Observable

object MergeToElxPrivate extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("workflow.MergeToElxPrivate")

  final case class Info(fields: List[String] = Nil)

  override def explain(step: ETLStep): Task[Option[String]] = {
    // Undecodable step JSON falls back to an empty Info, so the text lists no fields.
    val info = step.json.as[Info].toOption getOrElse Info()
    Task.now(
      Some(s"Merge <pre>${info.fields.mkString(", ")}</pre> from elxEvent to elxPrivate")
    )
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption getOrElse Info()

    val output = PanelItem.textList("fields", "Fields", info.fields)

    Task(Panel(List(output)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with the circe message; the step stays unchanged.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(doc => mergeToElxPrivate(info.fields, doc))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors become a BuildError; partially applying run yields the flow function.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt, info) _)
}
