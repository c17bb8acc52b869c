/*
 * Defines an ETL step that streams every instance of one configured workflow. The step's JSON
 * holds an Info with the workflow id. The panel methods let a user pick that id from their
 * workflow choices and store it back, and explain shows it by name. build decodes the same JSON
 * and hands it to run, which looks up the credentials' owner through UserDB.filterEnabled and
 * loads that user's instances.
 */
package ambience.workflow.etl

import ambience.api.Workflow
import ambience.api.Workflow.WorkflowId
import ambience.etl.Builder.Context
import ambience.panel.Panel.SelectChoice
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2, LogMessage}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

object GetAllInstances extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("workflow.GetAllInstances")

  lazy val workflowAPI: Workflow = Elixir.get[Workflow]

  lazy val userDB: UserDB = Elixir.get[UserDB]

  implicit val scheduler: Scheduler = Scheduler.global

  case class Info(workflowId: String = "")

  override def explain(step: ETLStep): Task[Option[String]] = {
    // Missing or malformed JSON falls back to Info() rather than failing the explanation.
    val Info(workflowId) = step.json.as[Info].toOption.getOrElse(Info())
    WorkflowCategory.lookupWorkflowName(workflowId).map { name =>
      Some(s"Get all instances of workflow <pre>$name</pre>")
    }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // The same fallback lets a step that has no JSON yet still open a panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    for {
      wcs <- workflowAPI.getWorkflowChoices(cxt.user)
    }
    yield {
      val wkChoices = wcs.map { kv =>
        // Each choice's JSON value is the map key's string, which is what savePanel later decodes
        // as workflowId.
        SelectChoice(kv._2.value, Json.fromString(kv._1.value))
      }

      val workflowField =
        PanelItem.select(
          "workflowId",
          "Workflow",
          Json.fromString(info.workflowId),
          wkChoices,
          true
        )

      Panel(List(workflowField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding error comes back as its message in Left; otherwise the decoded Info replaces
      // the step's whole JSON.
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Context, info: Info)(
      from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val task = for {
      _      <- cxt.logT(LogMessage.Info(s"Get Instance for workflowId:${info.workflowId})"))
      // The lookup uses the credentials' owner, not a panel user.
      userOpt <- UserDB.filterEnabled(userDB.getUserById(cxt.credentials.ownerId))
    }
    yield {userOpt}

    Observable.fromTask(task).flatMap(ret => {
      ret match {
        case Some(user) => {
          workflowAPI.loadAllInstances(user, WorkflowId(info.workflowId), None)
        }
        // When no user is found, the step logs and then yields an empty stream, so downstream sees
        // zero records rather than an error.
        case None => Observable.fromTask(cxt.logT(LogMessage.Info(s"User not found ${cxt.credentials.ownerId}"))).ignoreElements
      }
    })
  }

  /**
   * Unlike explain and buildPanel, a decode failure here becomes a BuildError instead of falling
   * back to a default.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt, info)
      )

}
