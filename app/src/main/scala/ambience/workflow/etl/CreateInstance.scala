/*
 * An ETL step that creates one workflow instance per incoming record and emits the new instance's
 * state. The step's settings hold one workflow id, decoded into Info. explain and buildPanel show
 * that id to users, and savePanel writes the edited panel back into the step JSON. build decodes
 * the settings once and hands them to run, which processes the stream. A record whose processing
 * fails is logged and replaced by a failure record.
 */
package ambience.workflow.etl

import ambience.api.Workflow
import ambience.api.Workflow.WorkflowId
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{Builder, BsonToJson, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.BuildError
import ambience.etl.BsonFlow
import ambience.module.UserDB
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

// This step has 1 parameter:
//    workflow Id
//
// For each record it receives, it creates an instance of the workflow using the record
// as the initial state, then writes the new instance's state to output
//
object CreateInstance extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("workflow.CreateInstance")

  lazy val workflowAPI = Elixir.get[Workflow]
  lazy val userDB      = Elixir.get[UserDB]

  implicit val scheduler: Scheduler = Scheduler.global

  case class Info(workflowId: String = "")

  override def explain(step: ETLStep): Task[Option[String]] = {
    // A missing or undecodable workflowId falls back to an empty id instead of failing.
    val Info(workflowId) = step.json.as[Info].toOption.getOrElse(Info())
    for {
      name <- WorkflowCategory.lookupWorkflowName(workflowId)
    } yield Some(s"Create an instance of workflow <pre>$name</pre>")
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    for {
      result <- workflowAPI.getWorkflowChoices(cxt.user)
      // Each pair is swapped so that its first element, as a JSON string, is the choice value
      // matched against the stored workflowId.
      choices = result.map(kv => SelectChoice(kv._2.value, Json.fromString(kv._1.value)))
      workflowField = PanelItem.select(
        "workflowId",
        "Workflow",
        Json.fromString(info.workflowId),
        choices
      )
    } yield Panel(List(workflowField))
  }

  /**
   * A decoding error is returned as its message on Left. On success the step's JSON is replaced by
   * the encoded Info, so any other fields are dropped.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    )

  /**
   * Records are handled one at a time through mapEval. The steps are chained in EitherT, so the
   * first Left skips the rest.
   */
  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(
      doc => {
        val res = for {
          _ <- EitherT(
            cxt.logT(LogMessage.Info("Create Instance: workflowId:" + info.workflowId)).map(_.asRight[String])
          )
          // A record that cannot be converted to JSON starts the instance with an empty object.
          initJson <- EitherT(Task(BsonToJson(doc).getOrElse(Json.obj())).map(_.asRight[String]))
          // The owner in the credentials is looked up and passed through filterEnabled. An empty
          // result becomes a Left that names the id.
          user <- EitherT(
            UserDB.filterEnabled(userDB.getUserById(cxt.credentials.ownerId)).map(_.toRight(s"user not found for id ${cxt.credentials.ownerId}"))
          )
          res <- EitherT(
            workflowAPI
              .sendCreate(user, WorkflowId(info.workflowId), initJson)
              .map(_.left.map(_.msg))
          )
          // The output record is the new instance's state, rendered as JSON text indented by two
          // spaces.
          ret <- EitherT(Task(ETLRecord(res.state.json.spaces2)).map(ret => ret.asRight[String]))
        } yield ret
        res.value.flatMap {
          case Right(doc) => Task.now(doc)
          case Left(msg) =>
            cxt.logRecord(ETLRecord("result" -> BsonString(s"failure: $msg")), LogMessage.Error(s"failure: $msg"))
        }
      }
    )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Step JSON that does not decode to Info fails the build through error(step).
    step.json.as[Info].bimap(error(step), info => run(cxt, info))

}
