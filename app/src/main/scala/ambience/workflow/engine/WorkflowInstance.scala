/*
 * Drives one state machine of a workflow instance through a single event, starting from the node
 * id it was built with. The companion holds the result types and the audit switches, which are
 * read lazily from config. `event` resolves the current state, picks a transition, and resolves
 * the target state, following recorded history when the target is a history state. It then runs
 * onExit, onTransition, the node id update and onEntry in that order, threading the Context's JSON
 * through each step. Each action's output is merged back only through the elxPublic, elxPrivate
 * and redirect lenses, and the change can be audited as a diff.
 */
package ambience.workflow.engine

import cats.data.EitherT

import com.alvator.api.AuditAPI._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.Elixir.get
import brarotra.NodeId
import io.circe.Json
import monix.eval.Task

import workflow.model.{EventName, History, State, StateMachineId, Transition, Workflow, WorkflowInstanceId}
import workflow.model.engine.DeferredEvent

import ambience.workflow.engine.JsonLenses.{PrivateLens, PublicLens, RedirectLens, StatesLens, isSmId}
import ambience.workflow.engine.WorkflowExecutor.Context
import ambience.workflow.engine.WorkflowInstance.{AuditEnabled, AuditPrivateEnabled, AuditPublicEnabled, GRESULT, Result, ResultFailure, ResultSuccess, auditAPI, auditComponent}

object WorkflowInstance {

  /**
   * Both outcomes carry a state JSON, so callers can always persist something; a failure pairs it
   * with the error text.
   */
  sealed trait Result { val state: Json }
  final case class ResultFailure(state: Json, msg: String) extends Result
  final case class ResultSuccess(state: Json, deferedEvents: List[DeferredEvent]) extends Result

  final case class ErrorMessage(value: String) extends AnyVal
  /**
   * Left is a guard failure, Right(None) is a guard that evaluated false, and Right(Some) is a
   * selected transition.
   */
  type GRESULT = Either[LogMessage, Option[Transition]]

  /**
   * These are read on first use, and Typesafe Config's getBoolean throws if the key is absent.
   */
  lazy val AuditPublicEnabled: Boolean  = get[com.typesafe.config.Config].getBoolean("ambience.workflow.audit.public")
  lazy val AuditPrivateEnabled: Boolean = get[com.typesafe.config.Config].getBoolean("ambience.workflow.audit.private")
  /**
   * When false, copyElxFields skips logChanges entirely, so no diff is computed.
   */
  lazy val AuditEnabled: Boolean        = AuditPublicEnabled || AuditPrivateEnabled

  lazy val auditAPI: AuditAppender       = get[AuditAppender]
  lazy val auditComponent: Component = Component("workflow", "json-patch")
}

class WorkflowInstance(
  val id:              WorkflowInstanceId,
  workflow:            Workflow,
  stateMachineId:      StateMachineId,
  nodeId:              NodeId
) extends LoggingHelper2 {

  /* ----- Utility Methods ----- */

  val shortId: String = id.value.take(8)

  val executor: WorkflowExecutor = get[WorkflowExecutor]

  /**
   * If the state machine id is not in the workflow, this is empty, getCurrentState fails, and
   * every event returns the state unchanged.
   */
  val states: Vector[State] = workflow.stateMachines.find(_.id == stateMachineId).map(_.graph.nodes).getOrElse(Vector())

  val transitions: Vector[Transition] = workflow.stateMachines.find(_.id == stateMachineId).map(_.graph.edges).getOrElse(Vector())

  /**
   * This is computed once at construction, nearest parent first, and only onExit reads it.
   */
  val superStates: List[State] = getCurrentState().toOption.map(findSuperStates).getOrElse(Nil)

  log.info(s"super states hierachy: ${superStates.map(_.label).mkString("->")}")

  /* ----- Main Entry Point ----- */

  def event(cxt: Context, evt: EventName): Task[Result] = {

    log.info(s"$shortId Instance Event ($evt) received for id: ${cxt.id}")
    log.debug(s"$shortId Instance Event ($evt) received for state: ${cxt.wfiState.noSpaces}")

    // EitherT short-circuits, so getTransition never runs when the current state is missing.
    val transitionTask = for {
      cs <- EitherT(Task(getCurrentState()))
      t  <- EitherT(getTransition(cxt, cs, evt))
    } yield (cs, t)

    transitionTask.value.flatMap {
      // A selection failure, such as no matching transition, is logged at its own level and
      // reported as success with the untouched state and no deferred events.
      case Left(msg) =>
        log(msg)
        Task(ResultSuccess(cxt.wfiState, Nil))
      case Right((cs, t)) =>
        // The target is resolved before any action runs, so a missing target aborts before side
        // effects. updateNodeId runs before onEntry so the entry action sees the new node id.
        val stateTask: EitherT[Task, String, (Json, Option[DeferredEvent])] = for {
          toState <- EitherT(Task(getToState(cxt, cs, t, evt)))
          cxtU1   <- EitherT(onExit(cxt, cs))
          cxtU2   <- EitherT(onTransition(cxtU1, t, cs))
          // updateNodeId cannot fail, so it is lifted with right.
          cxtU3   <- EitherT.right[String](Task(updateNodeId(toState)(cxtU2)))
          cxtU4   <- EitherT(onEntry(cxtU3, toState))
        } yield (cxtU4.wfiState, onAfter(toState))
        stateTask.value.map {
          case Right((state, after)) => ResultSuccess(state, after.toList)
          // Any action failure returns the original cxt.wfiState, which discards updates from
          // earlier actions in the same chain.
          case Left(msg)             => ResultFailure(cxt.wfiState, msg)
        }
    }
  }

  /**
   * Starts from `in` and copies each of the three sections from `out` only when present. For
   * example, if `out` has only elxPublic, the result is `in` with elxPublic replaced and the rest
   * unchanged. All other fields of `out` are ignored.
   */
  def copyElxFields(cxt: Context, mode: String, in: Json, out: Json): Json = {

    // If either of the public or private audit modes are enabled we check for json patch
    if (AuditEnabled) logChanges(cxt, mode, in, out)

    val j1 = PublicLens.getOption(out)
      .map(PublicLens.replace(_)(in))
      .getOrElse {
        log.info(s"$shortId elxPublic not found")
        in
      }
    val j2 = PrivateLens.getOption(out)
      .map(PrivateLens.replace(_)(j1))
      .getOrElse {
        log.info(s"$shortId elxPrivate not found")
        j1
      }
    RedirectLens.getOption(out)
      .map(RedirectLens.replace(_)(j2))
      .getOrElse(j2)
  }

  def logChanges(cxt: Context, mode: String, in: Json, out: Json): Unit = {

    // Disabled sections become empty objects on both sides, so they never appear in the diff.
    val diff = JsonDelta.diff(extract(in), extract(out))

    val location = s"${cxt.workflow.collection.value}: ${cxt.id.value}"
    auditAPI.append(AuditMessage(
      cxt.user.name, auditComponent, Success(location, s"ETL $mode", Some(diff.noSpaces))
    ))
  }

  /**
   * Keeps only the audited sections under fixed keys, so that in and out are compared shape for
   * shape.
   */
  def extract(json: Json): Json = {
    val empty = Json.obj()
    val elxPublic  =
      if (AuditPublicEnabled) PublicLens.getOption(json).getOrElse(empty)
      else empty
    val elxPrivate =
      if (AuditPrivateEnabled) PrivateLens.getOption(json).getOrElse(empty)
      else empty

    Json.obj("elxPublic" -> elxPublic, "elxPrivate" -> elxPrivate)
  }

  def getTransition(cxt: Context, currentState: State, evt: EventName): Task[Either[LogMessage, Transition]] = {
    // Both lists keep buildTransitionList's order: the current state's transitions first, then
    // those of its parents. Every guarded candidate is tried before any unguarded one, even one on
    // the current state.
    val (withGuard, noGuard) = buildTransitionList(currentState, evt).partition(_.guard.isDefined)
    // Monix Tasks are lazy, so findGuard evaluates guards one at a time, and guards after the
    // first hit or failure never run.
    val guardTasks = withGuard.map(runGuard(cxt, currentState, _))
    Task.tailRecM(guardTasks)(findGuard).map {
      case Left(msg) => Left(msg)
      case Right(Some(tr)) =>
        log.info(s"$shortId Transition with Guard found from state:${tr.from} to state:${tr.to} for event $evt")
        Right(tr)
      // All guards were false or there were none, so the first unguarded candidate wins.
      case Right(None) =>
        noGuard.headOption match {
          case Some(findOnly1) =>
            log.info(s"$shortId Transition with No Guard found from state :${findOnly1.from} to state:${findOnly1.to} for event $evt")
            Right(findOnly1)
          case None =>
            val msg = s"No Transition found for event ${evt.value} from current state ${currentState.label}"
            val log = LogMessage.Warn(msg)
            Left(log)
        }
    }
  }

  /**
   * The order is the current state, then super states nearest first, which gives nested states
   * priority over their parents.
   */
  def buildTransitionList(currentState: State, evt: EventName): List[Transition] = {
    val states = currentState :: findSuperStates(currentState)
    states.flatMap { s =>
      transitions.toList.filter(t => t.from == s.id && eventMatch(evt, t))
    }
  }

  def eventMatch(evt: EventName, t: Transition): Boolean =
    // The wildcard matches every transition. Otherwise the transition's event is compared, or,
    // when it has none, the label text before '('; for example, label "submit(x)" matches
    // EventName("submit").
    if (evt == EventName.wildCard) true else t.event.getOrElse(EventName(t.label.takeWhile(_ != '('))) == evt

  /**
   * This is the tailRecM step: Left(tail) continues with the remaining guards and Right ends the
   * search. An empty list ends with Right(None).
   */
  def findGuard(nums: List[Task[GRESULT]]): Task[Either[List[Task[GRESULT]], GRESULT]] =
    nums match {
      case Nil =>
        Task.now(Right(Right(None)))
      case h :: tail =>
        h.map {
          // A guard error stops the search and turns the whole event into a selection failure.
          case Left(msg)          => Right(Left(msg))
          case Right(n @ Some(_)) => Right(Right(n))
          case Right(None)        => Left(tail)
        }
    }

  /*
   * Run onExit function on current state and all super states until one is defined
   */
  def onExit(cxt: Context, state: State): Task[Either[String, Context]] = {
    log.info(s"$shortId onExit called for state "+state.label)
    (state :: superStates).find(_.onExit.isDefined) match {
      case Some(ss) =>
        log.info(s"$shortId onExit executing from state "+ss.label)
        ss.onExit.map { action =>
            executor.runOnExit(action)(cxt).map { result =>
              result.left.map(msg => s"StateAction onExit Failed\n$msg\nCurrent State:${ss.label}\n")
                .map(json => cxt.copy(wfiState = copyElxFields(cxt, "onExit", cxt.wfiState, json)))
            }
          }
          .getOrElse(rightCxt(cxt))
      case _ =>
        rightCxt(cxt)
    }
  }

  /*
   * Run onTransition function on transition if defined
   */
  def onTransition(cxt: Context, transition: Transition, state: State): Task[Either[String, Context]] = {
    log.info(s"$shortId onTransition called for state "+state.label+", "+transition.label)
    // With no action the context passes through unchanged.
    transition.onTransition.map { action =>
        executor.runOnTransition(action)(cxt).map { result =>
          result.left.map(msg => s"StateAction onTransition Failed\n$msg\nTransition" +
            s"${transition.label}\nCurrent State:${state.label}\n")
            .map(json => cxt.copy(wfiState = copyElxFields(cxt, "onTransition", cxt.wfiState, json)))
        }
      }
      .getOrElse(rightCxt(cxt))
  }

  /*
   * Run onEntry function on current and all super states until one is defined
   */
  def onEntry(cxt: Context, state: State): Task[Either[String, Context]] = {
    (state :: findSuperStates(state)).find(_.onEntry.isDefined) match {
      // This walks the given state's own parents, nearest first, and runs only the first onEntry
      // found.
      case Some(ss) =>
        log.info(s"$shortId onEntry executing from state "+ss.label)
        ss.onEntry.map(action => executor.runOnEntry(action)(cxt).map(
            _.left.map(msg => s"StateAction onEntry Failed\n$msg\nCurrent State:${ss.label}\n")
              .map(json => cxt.copy(wfiState = copyElxFields(cxt, "onEntry", cxt.wfiState, json)))))
          .getOrElse(rightCxt(cxt))
      case _ =>
        rightCxt(cxt)
    }
  }

  /**
   * Like onEntry and unlike onExit, this walks the target state's own super states.
   */
  def onAfter(toState: State): Option[DeferredEvent] = (toState :: findSuperStates(toState)).find(_.onAfter.isDefined) match {
    // The event is returned for the caller to schedule, not run here.
    case Some(s) =>
      log.info(s"$shortId onAfter executing from state "+s.label)
      s.onAfter
    case _ => None
  }

  /**
   * Follows superState links upward and collects parents nearest first; for example, C under B
   * under A gives List(B, A).
   */
  def findSuperStates(state: State): List[State] = {

    def find(s: State, superStates: List[State]): List[State] =
      s.superState match {
        case Some(ssNode) =>
          states.find(_.id == ssNode) match {
            case Some(state) => find(state, superStates ++ List(state))
            // A link to an id that is not among the states discards the whole chain and returns
            // Nil.
            case None        => Nil
          }
        case None => superStates
      }

    find(state, Nil)
  }

  /**
   * Returns the leaf states, meaning those that are no state's parent, having the given state
   * among their ancestors. With A over B over C, findSubStates(A) gives List(C), not B.
   */
  def findSubStates(state: State): List[State] = {
    val allSuperNodeIds = states.flatMap(_.superState).toSet
    val allSuperStates = allSuperNodeIds.flatMap(n => states.find(_.id == n))
    states.filterNot(allSuperStates.contains).filter(s => findSuperStates(s).contains(state)).toList
  }

  /**
   * The instance's nodeId is matched against state ids; a miss yields a Warn, which `event` treats
   * as a non-error outcome.
   */
  def getCurrentState(): Either[LogMessage, State] =
    states.find(_.id == nodeId).toRight {
      LogMessage.Warn(s"Current State not found with nodeId:$nodeId for WorkflowInstance:$id")
    }

  /**
   * A history target resolves to the leaf under it that this state machine most recently ended in.
   * If no such entry exists, it yields the "To State not found" error.
   */
  def getToState(cxt: Context, currentState: State, transition: Transition, evt: EventName): Either[String, State] = {
    states.find(_.id == transition.to)
      .flatMap { target =>
        if (target.stateType.contains(History)) {
          // The list is reversed so that later elxHistory entries are checked first.
          val history = extractHistory(cxt.wfiState).reverse
          val nodeIds = findSubStates(target).map(_.id.value).toSet
          history.flatMap(endsWithOneOf(cxt.stateMachineId, nodeIds)).headOption match {
            case Some(nodeIdValue) =>
              val ret = states.find(_.id.value == nodeIdValue)
              log.info(s"getToState history resolution gives: $ret")
              ret
            case None              => None
          }
        } else
          Some(target)
      }
      .toRight {
        s"To State not found from Transition ${transition.label} for event (${evt.value}) from current state ${currentState.label}"
      }
  }

  /**
   * Yields the end node id recorded for this state machine only if it is in nodeIds, otherwise
   * None.
   */
  def endsWithOneOf(stateMachineId: StateMachineId, nodeIds: Set[Int])(h: ambience.api.Workflow.History): Option[Int] =
    h.endState.find(_.stateMachineId == stateMachineId) match {
      case Some(endState) =>
        Some(endState.nodeId).filter(nodeIds.contains)
      case None =>
        None
    }

  /**
   * Runs the action and only rewrites a failure message to name the action and state; the Json
   * result passes through.
   */
  def runStateAction(state: State, name: String, fn: Context => Task[Either[String, Json]])(cxt: Context): Task[Either[String, Json]] = fn(cxt).map {
    _.left.map { msg =>
      s"StateAction $name() Failed\n$msg\nCurrent State:${state.label}\n"
    }
  }

  def runTransitionAction(state: State, transition: Transition, name: String, fn: Json => Task[Either[String, Json]])(json: Json): Task[Either[String, Json]] = fn(json).map {
    _.left.map { msg =>
      s"TransitionAction $name() Failed\n$msg\nCurrent State:${state.label}\nTransition:${transition.label}"
    }
  }

  /**
   * A guard error becomes an Info message; true selects the transition and false yields None so
   * the search moves on.
   */
  def runGuard(cxt: Context, state: State, transition: Transition): Task[GRESULT] =
    transition.guard match {
      case Some(guard) =>
        executor.isTrue(guard)(cxt).map {
          _.left.map { msg =>
            val log = s"guard() Failed\n$msg\nCurrent State:${state.label}\nTransition:${transition.label}"
            LogMessage.Info(log)
          }.map { isTrue =>
            if (isTrue) Some(transition) else None
          }
        }
      case None =>
        // With no guard, the transition is selected immediately.
        Task(Right(Some(transition)))
    }

  def rightCxt(cxt: Context): Task[Either[String, Context]] = Task(Right(cxt))

  /**
   * Writes the target state's id into the entry of the states array that belongs to this state
   * machine. JsonObject.add replaces any existing nodeId, and entries for other machines are left
   * as they are.
   */
  def updateNodeId(s: State)(cxt: Context): Context = {
    val json = StatesLens
      .arr
      .modify { (states: Vector[Json]) =>
        states.map { node =>
          // only this state machine's entry gets the new node id
          if (isSmId(cxt.stateMachineId.value)(node))
            node.mapObject(_.add("nodeId", Json.fromInt(s.id.value)))
          else node
        }
      }(cxt.wfiState)
    cxt.copy(wfiState = json)
  }

  /**
   * A missing elxHistory gives Nil, so a history target then fails to resolve.
   */
  def extractHistory(json: Json): List[ambience.api.Workflow.History] =
    ambience.api.Workflow.StateHolder(json).elxHistory.getOrElse(Nil)

}
