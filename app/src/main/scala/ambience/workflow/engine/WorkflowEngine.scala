/*
 * Serves HTTP handlers that create workflow instances, post events to them, and read one instance
 * or the instances at a node. Each handler takes the acting user and either answers a bad request
 * on its own or forwards ids and JSON to the Workflow API or workflow store. Results arrive as
 * Task values: a Right becomes a JSON response and a Left becomes a bad request carrying its
 * message. Services come from the Elixir registry, most lazily on first use.
 */
package ambience.workflow.engine

import ambience.api.Workflow
import ambience.api.Workflow.WorkflowInstanceId
import ambience.api.Workflow.WorkflowId
import ambience.gravity.GravityHelper.{parameter, withJsonBody}
import ambience.module.UserDB.User
import ambience.workflow.designer.db.WorkflowDB
import ambience.workflow.engine.Implicits.Model.toWorkflowId
import ambience.workflow.engine.JsonUtils._
import ambience.workflow.engine.db.{WorkflowInstanceDB, WorkflowInstanceErrorDB}
import cats.data.EitherT
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import brarotra.NodeId
import io.circe.Encoder.encodeList
import io.circe._
import io.circe.generic.auto._
import io.circe.generic.semiauto.deriveEncoder
import io.circe.parser.decode
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.model.Filters
import workflow.model.engine.{EngineResult, WFInstanceEvent}

object WorkflowEngine extends LoggingHelper2 {
  import workflow.model.engine.EngineResult.{decode => _, _}

  /**
   * Implicit, so any Task operation here that needs a Scheduler gets the global one.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Lazy, so each registry lookup happens on first access rather than when the object loads.
   */
  lazy val workflowAPI: Workflow = Elixir.get[Workflow]
  lazy val workflowDB: WorkflowDB = Elixir.get[WorkflowDB]
  lazy val workflowInstanceDB: WorkflowInstanceDB = Elixir.get[WorkflowInstanceDB]
  lazy val errorDB: WorkflowInstanceErrorDB = Elixir.get[WorkflowInstanceErrorDB]
  /**
   * Not lazy, so this lookup runs as soon as the object initializes.
   */
  val projectConfig = Elixir.get[ambience.module.ProjectConfig]
 
  /**
   * Throws a RuntimeException carrying circe's error instead of returning an Either, so callers
   * must catch it.
   */
  def toWFInstanceEvent(json: String): WFInstanceEvent = decode[WFInstanceEvent](json) match {
    case Right(fm) => fm
    case Left(err) => throw new RuntimeException(s"Invalid WFInstanceEvent: $err")
  }

  /**
   * Derived from EngineResult's fields, so adding a field changes the JSON it writes.
   */
  implicit val encode: Encoder[EngineResult] = deriveEncoder

  /**
   * Throws on malformed input, like toWFInstanceEvent; its message names WFEvent.
   */
  def toEngineResult(json: String): EngineResult = decode[EngineResult](json) match {
    case Right(fm) => fm
    case Left(err) => throw new RuntimeException(s"Invalid WFEvent: $err")
  }  

  /**
   * wfId is required; without it the request stops here with a bad request.
   */
  def getEngine(user: User): Handler = req =>
    req.parameter("wfId") match {
      case None     => BadRequestResponseT("Missing parameter 'wfId'")
      case Some(wfId) => val optId = req.parameter("id") 
                         val optNodeId = req.parameter("nodeId").flatMap{s => s.toIntOption}
                         // Only an id with no integer nodeId loads one instance. A nodeId that
                         // isn't an integer counts as absent, so "id=7&nodeId=x" still loads
                         // instance 7. An integer nodeId with no id lists the instances at that
                         // node. Any other mix gets a bad-request response.
                         val res = (optId, optNodeId) match {
                           case (Some(id), None)         => doGetById(user, WorkflowId(wfId), WorkflowInstanceId(id))
                           case (None, Some(nodeId))     => doGetAllByState(user, WorkflowId(wfId), NodeId(nodeId))
                           case _                        => failT("Url parameter id or nodeId not found")
                         }
                         res
    }

  /**
   * On a body that doesn't decode, the compact JSON is logged before the bad-request reply, so the
   * failing payload can be seen.
   */
  def postEvent(user: User): Handler = withJsonBody { json => _ =>
    json.as[WFInstanceEvent] match {
      case Right(evt) => doEvent(user, evt)
      case Left(err)   => log.info(s"postEvent json: ${json.noSpaces}")
                          log.error(s"Can't parse body as WFInstanceEvent: $err")
                          BadRequestResponseT("Can't parse body")
    }
  }

  /**
   * Both the wfId parameter and a JSON body must be present before doCreate runs.
   */
  def getWFId(user: User): Handler = parameter("wfId") { wfId =>
    withJsonBody { json => _ =>
      doCreate(user, WorkflowId(wfId), json)
    }
  }

  def doCreate(user: User, workflowId: WorkflowId, json: Json) = {
    workflowAPI.sendCreate(user, workflowId, json).map {
      case Right(res) => jsonResponse(res.state.json)
      case Left(res)  => BadRequestResponse(res.msg)
    }
  }

  /**
   * Both ids are read out of the instance state; toOption drops any extraction error, so any
   * missing id turns the whole result into None.
   */
  def doEvent(user: User, e: WFInstanceEvent) = {
    val res: Option[(WorkflowId, WorkflowInstanceId)] = for {
      wfId   <- getWorkflowId(e.wfiState).toOption
      wfId   <- Some(WorkflowId(wfId.value))
      wfiId  <- getId(e.wfiState).toOption
      wfiId  <- Some(WorkflowInstanceId(wfiId.value))
    } yield (wfId, wfiId)

    res match {
      case Some((wfId, wfiId)) =>
        // Only the event's name is forwarded, wrapped in the API's Event type.
        workflowAPI.sendEvent(user, wfId, wfiId, Workflow.Event(Workflow.EventName(e.evt.value))).map {
          case Right(res) => jsonResponse(res.state.json)
          case Left(res)  => BadRequestResponse(res.msg)
        }
      case _ => BadRequestResponseT(s"WorkflowId or WorflowInstanceId not found in ${e.wfiState}")
    }
  }

  /**
   * The workflow definition must load first; a Left from it or from the instance load ends in a
   * bad request with that message.
   */
  def doGetById(user: User, wfId: WorkflowId, id: WorkflowInstanceId) = {
    val res = for {
      wf    <- EitherT(workflowDB.load(user, wfId))
      state <- EitherT(workflowAPI.loadInstanceById(user, wfId, id))
    } yield (wf, state)

    res.value.map {
      case Left(msg)         => BadRequestResponse(msg)
      // The state is sent after removeElxPrivate, not as stored.
      case Right((wf, state)) => jsonResponse(state.removeElxPrivate.json)
    }
  }

  def doGetAllByState(user: User, wfId: WorkflowId, nodeId: NodeId): Task[GravityResponse] = {
    // Matches instances with a state whose stored nodeId is this 32-bit integer.
    val filters: Bson = Filters.eq("states.nodeId", BsonInt32(nodeId.value))

    // Collects every matching document, then joins their JSON text: two documents {"a":1} and
    // {"b":2} give [{"a":1},{"b":2}], and none gives [].
    workflowAPI.loadAllInstances(user, wfId, Some(filters))
                .toListL
                .map{ (docs: List[Document]) =>
      GravityResponse.json(
        docs.map(_.toJson()).mkString("[", ",", "]")
      )
    }
  }

  def fail(msg: String) = {
    log.error(msg)
    BadRequestResponse(msg)
  }

  /**
   * Logging is deferred until the Task runs, unlike fail.
   */
  def failT(msg: String) = Task{ log.error(msg) }.as (BadRequestResponse(msg))
  /**
   * Task.now takes an already computed value, so fail logs when this is called, not when the Task
   * runs.
   */
  def failWithTask(msg: String) = Task.now {fail(msg)}
  def jsonResponse(json: Json) = GravityResponse.json(json)
}
