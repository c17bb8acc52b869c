/*
 * An ETL step that, for each incoming record, reads a workflow name or id from a configured string
 * field and resolves it to a workflow id. It then creates an instance of that workflow for the
 * credentials' owner, seeded with the rest of the record as JSON. The panel methods edit and store
 * that one field name in the step JSON, and build decodes it and plugs run into the flow. A record
 * that fails becomes a logged failure record, so the stream keeps going.
 */
package ambience.workflow.etl

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.api.Workflow
import ambience.module.UserDB
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object CreateInstanceField extends PanelBuilder with LoggingHelper2 {
  import Workflow.WorkflowId
  import WorkflowCategory.lookupWorkflowId

  val stepType: ETLStepType = ETLStepType("workflow.CreateInstanceField")

  import Elixir.get

  lazy val workflowAPI: Workflow = get[Workflow]

  lazy val userDB: UserDB = get[UserDB]

  implicit val scheduler: Scheduler = Scheduler.global

  case class Info(
    workflowField: String = ""
  )

  override def explain(step: ETLStep): Task[Option[String]] = {
    // Undecodable step JSON falls back to an empty Info, so the explanation still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Some(s"Create an instance of workflow using the name or id from <pre>${info.workflowField}</pre>"))
  }

  override
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val workflowField = PanelItem.text("workflowField", "Workflow Field", info.workflowField)
    Task(Panel(List(workflowField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure returns the circe message as Left; on success the step JSON is replaced by
    // the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      // The EitherT chain stops at the first Left, so later steps such as the user lookup and the
      // create call are skipped.
      val res = for {
        fieldValue <- EitherT(Task(getFieldValue(info, doc)))
        workflowId <- EitherT(getWorkflowId(fieldValue))
        _ <- EitherT(cxt.logT(LogMessage.Info(s"Create Instance: workflowId:${workflowId.value}")).map(_.asRight[String]))
        // Removing the workflow field keeps it out of the instance's initial state; if conversion
        // yields nothing, an empty object is sent.
        initJson <- EitherT(Task(BsonToJson(doc - info.workflowField).getOrElse(Json.obj())).map(_.asRight[String]))
        user <- EitherT(UserDB.filterEnabled(userDB.getUserById(cxt.credentials.ownerId))
          .map(_.toRight(s"user not found for id ${cxt.credentials.ownerId}")))
        res <- EitherT(workflowAPI.sendCreate(user, workflowId, initJson).map(_.left.map(_.msg)))
        ret <- EitherT(Task(ETLRecord(res.state.json.spaces2)).map(_.asRight[String]))
      } yield ret
      res.value.flatMap {
        case Right(doc) => Task.now(doc)
        case Left(msg) =>
          // failed records are replaced by a result record and logged as an error
          val rec = ETLRecord("result" -> BsonString(s"failure: $msg"))
          cxt.logRecord(rec, LogMessage.Error(s"failure: $msg"))
      }
    }

  def getFieldValue(info: Info, doc: ETLRecord): Either[String, String] =
    doc.get[BsonString](info.workflowField)
      .map(_.getValue)
      .toRight(s"Workflow field ${info.workflowField} not found")

  def getWorkflowId(value: String): Task[Either[String, WorkflowId]] =
    // UUID-shaped values skip the name lookup.
    if (isUUID(value)) Task.now(Right(WorkflowId(value)))
    else lookupWorkflowId(value)

  def isUUID(value: String): Boolean =
    // Only the length and the hyphen positions are checked, so any 36-character value with hyphens
    // at 8, 13, 18 and 23 counts.
    value.length() == 36 &&
    value(8) == '-' &&
    value(13) == '-' &&
    value(18) == '-' &&
    value(23) == '-'

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Invalid step JSON fails at build time with a BuildError, before any record is processed.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => { (from: Observable[ETLRecord]) =>
        run(cxt, info)(from)
      }
    )
}
