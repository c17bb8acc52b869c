package ambience.api

import ambience.module.UserDB.User
import io.circe.{ACursor, Json}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.Document

/** Workflow instances: create them, send them events, read their state. Registered by the workflow module. */
trait Workflow {
  import Workflow._

  def sendCreate(user: User, workflowId: WorkflowId, json: Json): Task[Either[FailureResult, SuccessResult]]
  def sendCreate(user: User, workflowId: WorkflowId, event: Event): Task[Either[FailureResult, SuccessResult]]

  /** A new instance with no initial data. */
  def sendCreate(user: User, workflowId: WorkflowId): Task[Either[FailureResult, SuccessResult]] =
    sendCreate(user, workflowId, Json.obj())

  def sendEvent(user: User, workflowId: WorkflowId, wfiId: WorkflowInstanceId, evt: Event): Task[Either[FailureResult, SuccessResult]]

  def getWorkflowChoices(user: User): Task[List[(WorkflowId, WorkflowName)]]

  def loadInstanceById(user: User, workflowId: WorkflowId, id: WorkflowInstanceId): Task[Either[String, StateHolder]]

  def loadAllInstances(user: User, workflowId: WorkflowId, filters: Option[Bson]): Observable[Document]
}

object Workflow {
  final case class WorkflowId(value: String)
  final case class WorkflowName(value: String)
  final case class WorkflowInstanceId(value: String)
  final case class StateMachineId(value: String)

  final case class EventName(value: String)

  object EventName {
    /** Matches any event. */
    val wildCard: EventName = EventName("*")
  }

  final case class Event(name: EventName, json: Json = Json.obj())

  final case class FailureResult(msg: String)

  final case class SuccessResult(workflowId: String, wfiId: WorkflowInstanceId, state: StateHolder) {
    def id: String = wfiId.value
  }

  /** An instance's state: `elxPublic`, `elxPrivate`, `elxHistory`, the state machines' states. */
  final case class StateHolder(json: Json) {
    def workflowId: Option[WorkflowId] = json.hcursor.get[String]("workflowId").toOption.map(WorkflowId(_))

    def id: Option[WorkflowInstanceId] = json.hcursor.get[String]("_id").toOption.map(WorkflowInstanceId(_))

    def elxPublic: Option[Json] = json.hcursor.downField("elxPublic").focus

    def elxHistory: Option[List[History]] =
      json.hcursor.downField("elxHistory").focus.flatMap(_.asArray).map(_.toList.flatMap(History.fromJson))

    /** The state without its `elxPrivate` part, as shown to users. */
    def removeElxPrivate: StateHolder = StateHolder(json.mapObject(_.remove("elxPrivate")))
  }

  object StateHolder {
    /** Where one state machine of the instance stands. */
    final case class ConcurrentState(stateMachineId: workflow.model.StateMachineId, name: String, nodeId: Int, nodeName: String)

    def concurrentState(json: Json): Option[ConcurrentState] = {
      val c = json.hcursor
      for {
        smId   <- c.get[String]("stateMachineId").toOption
        nodeId <- c.get[Int]("nodeId").toOption
      } yield ConcurrentState(workflow.model.StateMachineId(smId), c.get[String]("name").getOrElse(""), nodeId,
                              c.get[String]("nodeName").getOrElse(""))
    }
  }

  /** One transition of an instance: who sent which event when, and the states before and after. */
  final case class History(user: String, ts: Long, transitionEvent: String,
                           startState: List[StateHolder.ConcurrentState], endState: List[StateHolder.ConcurrentState])

  object History {
    def fromJson(json: Json): Option[History] = {
      val c = json.hcursor
      def states(field: String): List[StateHolder.ConcurrentState] =
        c.downField(field).focus.flatMap(_.asArray).map(_.toList.flatMap(StateHolder.concurrentState)).getOrElse(Nil)
      for {
        user <- c.get[String]("user").toOption
        ts   <- timestamp(c.downField("ts"))
      } yield History(user, ts, c.get[String]("transitionEvent").getOrElse(""), states("startState"), states("endState"))
    }

    /** Epoch millis, plain or as extended JSON {"$date": n | "...Z" | {"$numberLong": "n"}}. */
    private def timestamp(c: ACursor): Option[Long] =
      c.as[Long].toOption
        .orElse(c.downField("$date").as[Long].toOption)
        .orElse(c.downField("$date").as[java.time.Instant].toOption.map(_.toEpochMilli))
        .orElse(c.downField("$date").downField("$numberLong").as[String].toOption.flatMap(_.toLongOption))
  }

  final case class Time(value: Long)

  sealed trait TimeUnit
  object TimeUnit {
    case object Minutes extends TimeUnit
    case object Hours   extends TimeUnit
    case object Days    extends TimeUnit

    def toStringValue(unit: TimeUnit): String = unit.toString

    /** "Minutes", "Hours" or "Days" (any case); anything else counts as minutes. */
    def toValue(s: String): TimeUnit = s.trim.toLowerCase match {
      case "hours" => Hours
      case "days"  => Days
      case _       => Minutes
    }
  }

  /** An event the instance sends itself after a while. */
  final case class DeferredEvent(name: EventName, time: Time, unit: TimeUnit)

  final case class DeferredEventContext(user: User, workflowId: WorkflowId, id: WorkflowInstanceId, evt: DeferredEvent, wfiState: Json)
}
