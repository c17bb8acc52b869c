/*
 * Cleans up stored instances of one chosen workflow as an ETL step. The step's JSON holds an Info
 * with the workflow id. The panel offers the user's workflow choices, savePanel decodes the
 * submitted fields back into the step, and build decodes them again to make a flow that runs
 * cleanUp before passing records on.
 */
package ambience.workflow.etl

import cats.implicits._
import ambience.api.Workflow
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelItem.select
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import ambience.workflow.designer.db.WorkflowDB
import ambience.workflow.engine.db.WorkflowInstanceDB
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import workflow.model.WorkflowId

object CleanInstances extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("workflow.CleanInstances")
  lazy val workflowAPI = Elixir.get[Workflow]

  case class Info(
      workflowId: String = ""
  )

  override def explain(step: ETLStep): Task[Option[String]] = {
    // Undecodable step JSON falls back to a default Info, so explain still produces text.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    WorkflowCategory
      .lookupWorkflowName(info.workflowId)
      .map(name => Some("Clean instances of <pre>" + name + "</pre>"))
  }

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    workflowAPI.getWorkflowChoices(cxt.user).map { wcs =>
      // Each choice is labelled with the pair's second value and selects the first value as a JSON
      // string.
      val wkChoices = wcs.map(kv => Panel.SelectChoice(kv._2.value, Json.fromString(kv._1.value)))
      val workflowField = select(
        "workflowId",
        "Workflow",
        Json.fromString(info.workflowId),
        wkChoices,
        true
      )
      Panel(List(workflowField))
    }
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results
      .as[Info]
      .bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  def build(
      cxt: Builder.Context,
      step: ETLStep
  ): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError. Otherwise run is partially applied, leaving the
    // record stream as the flow's input.
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt, info) _
      )

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The clean-up runs once; every record waits for it and then passes through unchanged
    val task = cleanUp(cxt, info.workflowId).memoize
    // With an empty input stream the task is never evaluated, so nothing is cleaned. A failing
    // clean-up fails the stream.
    from.mapEval(doc => task.map(_ => doc))
  }

  def cleanUp(cxt: Builder.Context, workflowId: String): Task[Unit] = {
    val workflowDB         = Elixir.get[WorkflowDB]
    val workflowInstanceDB = Elixir.get[WorkflowInstanceDB]

    workflowDB.load(cxt.user, WorkflowId(workflowId)).flatMap {
      case Right(wf) =>
        workflowInstanceDB
          .clean(wf)
          .flatMap(count => cxt.logT(LogMessage.Info(s"Cleaned $count unused records")))

      // A failed load only logs a warning and completes normally, so records still pass through.
      case Left(msg) =>
        cxt.logT(LogMessage.Warn(s"Can't access workflowId: $workflowId: $msg"))
    }
  }
}
