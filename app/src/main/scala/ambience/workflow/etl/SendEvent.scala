/*
 * An ETL step that, for each incoming record, sends a named event with JSON parameters to the
 * workflow instance found in that record's state, then emits one result record. Its settings are
 * stored as an Info in the step JSON and are merged over empty defaults before they are explained,
 * edited, saved or built. build decodes the settings and hands back run, which chains its steps
 * through EitherT so that the first Left skips the rest.
 */
package ambience.workflow.etl

import ambience.api.Workflow._
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BsonToJson, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PBC}
import ambience.workflow.etl.Util.{getId, getState, getWorkflowId}
import ambience.api.{Workflow => WF}
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.{Debug, Error}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.mongodb.scala.bson.BsonString

object SendEvent extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("workflow.SendEvent")

  lazy val workflowAPI: WF = Elixir.get[WF]
  lazy val userDB: ambience.module.UserDB = Elixir.get[ambience.module.UserDB]

  case class Info(eventName: String = "", paramsField: String = "")

  /**
   * Default settings. Merging the step JSON over these fills in missing keys, so {"eventName":"x"}
   * decodes as Info("x", "").
   */
  val InfoJson: Json = Info().asJson

  override def explain(step: ETLStep): Task[Option[String]] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    Task.now(Some(s"Send event <pre>${info.eventName}</pre> with params from <pre>${info.paramsField}</pre>"))
  }

  override def buildPanel(cxt: PBC, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())

    val eventName = PanelItem.text("eventName", "Event", info.eventName)
    val paramsField = PanelItem.text("paramsField", "Parameters Field", info.paramsField)

    Task(Panel(List(eventName, paramsField)))
  }

  /**
   * A decode failure comes back as its message. On success, the step's JSON is replaced with the
   * normalized Info, which drops any unknown keys.
   */
  def savePanel(cxt: PBC, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Each input record yields exactly one output record. A Left from any step becomes a failure
    // record instead of ending the stream.
    from.flatMap { doc =>
      val evt = EventName(info.eventName)
      val res = for {
        // Logging and parameter extraction are lifted to Right, so only the workflow id, instance
        // id, user and send steps can stop the chain.
        _         <- EitherT(cxt.logT(LogMessage.Info("Sending event: " + evt)).map(_.asRight[LogMessage]))
        state     <- EitherT(Task(getState(doc)).map(_.asRight[LogMessage]))
        jsonParams<-EitherT(Task(getJsonParams(doc, info)).map(_.asRight[LogMessage]))
        _         <- EitherT(cxt.logT(Debug("parameters: " + jsonParams.noSpaces)).map(_.asRight[LogMessage]))
        wfId      <- EitherT(Task(getWorkflowId(state)))
        wfiId     <- EitherT(Task(getId(state)))
        user      <- EitherT(getUserFromContext(cxt))
        res       <- EitherT(sendEvent(user, wfId, wfiId, evt, jsonParams))
      } yield res

      val res2 = res.value.flatMap {
        case Right(result) =>
          // On success, the record holds the returned workflow state as pretty-printed JSON.
          cxt.logRecord(ETLRecord(result.state.json.spaces2), Debug("result: " + result.state.json.noSpaces))
        case Left(msg) =>
          cxt.logRecord(ETLRecord("result" -> BsonString("failure:" + msg)), msg)
      }

      Observable.fromTask(res2)
    }

  def getUserFromContext(cxt: Context): Task[Either[LogMessage, User]] =
    // A disabled user stops the send, and the error names the credentials' owner id.
    if (cxt.user.enabled)
      Task.now(Right(cxt.user))
    else Task.now(Left(Error("User " + cxt.credentials.ownerId + " not enabled")))

  def sendEvent(user: User,
                wfId: WorkflowId,
                wfiId: WorkflowInstanceId,
                evt: EventName,
                jsonParams: Json): Task[Either[LogMessage, SuccessResult]] =
    // Failures from the workflow API are turned into Error messages that keep only their msg text.
    workflowAPI.sendEvent(user, wfId, wfiId, Event(evt, jsonParams)).map(_.left.map(f => Error(f.msg)))

  // Missing or unconvertible parameter documents yield an empty JSON object
  def getJsonParams(doc: ETLRecord, info: Info): Json =
    doc.get[BsonDocument](info.paramsField).flatMap(BsonToJson.apply).getOrElse(Json.obj())

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // The partial application run(cxt, info) _ produces the record-stream function that BsonFlow
    // expects.
    json.as[Info].bimap(error(step), info => run(cxt, info) _)
  }
}
