/*
 * Runs the workflow service: it creates instances, applies events to them, loads stored instances
 * and schedules deferred events through the agenda. Creating an instance and sending an event
 * follow the same path. Each loads the workflow definition and builds the instance JSON. It then
 * runs every state machine in turn through executeInstances and foldResults, with each machine's
 * output state feeding the next, and appends a history entry. Last, it cleans and persists the
 * state and schedules any deferred events the run produced. A deferred event is encoded with the
 * custom circe codecs and stored in the agenda against the listener registered at construction.
 * When it fires, it is decoded and replayed through sendEvent. Errors from loading, execution and
 * persistence travel as Left messages and come back as FailureResult.
 */
package ambience.workflow

import ambience.agenda.Agenda.{EpochMinute, Item, ItemId, Listener, ListenerId, Result}
import ambience.agenda.AmbienceAgenda
import ambience.api.Workflow
import ambience.api.Workflow._
import ambience.etl.ETLRecord
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.workflow.designer.db.WorkflowDB
import ambience.workflow.engine.Implicits.Model
import ambience.workflow.engine.JsonLenses.{HistoryLens, StatesLens, TimeLens, UnitLens}
import ambience.workflow.engine.JsonUtils
import ambience.workflow.engine.JsonUtils.{augumentState, cleanForSave, getId, getNodeId, getStartStateNodeIds, getStateMachineState, modifyStateMachineStates, timestamp}
import ambience.workflow.engine.db.{WorkflowInstanceDB, WorkflowInstanceErrorDB}
import ambience.workflow.engine.{WorkflowExecutor, WorkflowInstance}
import cats.data.EitherT
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.Document
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._

import scala.concurrent.duration.Duration
import scala.concurrent.Await
import scala.util.Try

class WorkflowAPI extends Workflow with LoggingHelper2 {

  /**
   * Supplies the implicit scheduler for Task operations and for runToFuture in
   * deferredEventCallback.
   */
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  /**
   * The services are resolved from Elixir on first use, but agenda is resolved during construction
   * because of the agenda.add call below.
   */
  lazy val workflowDB:WorkflowDB = Elixir.get[WorkflowDB]
  lazy val errorDB: WorkflowInstanceErrorDB = Elixir.get[WorkflowInstanceErrorDB]
  lazy val instanceDB: WorkflowInstanceDB = Elixir.get[WorkflowInstanceDB]
  lazy val agenda: AmbienceAgenda = Elixir.get[AmbienceAgenda]

  /**
   * Defaults laid under a newly created instance state by addInitJSON. InitJson is the receiver of
   * deepMerge, so any key already in the instance state wins over these values.
   */
  val InitJson: Json = Json.obj(
    "elxPrivate" -> Json.obj(),
    "elxPublic" -> Json.obj(),
    "elxHistory" -> Json.fromValues(Nil),
    "elxRedirect" -> Json.fromString("")
  )

  /**
   * Wraps each field in an object with a single "value" key, e.g. a 5-minute event becomes time
   * {"value":5} and unit {"value": the string form of Minutes}. It must stay symmetric with
   * deDecoder, because agenda items written with it are read back later.
   */
  implicit val deEncoder:io.circe.Encoder[DeferredEvent] = new io.circe.Encoder[DeferredEvent] {
        final def apply(a: DeferredEvent): Json = Json.obj(
          ("name", Json.obj(("value", Json.fromString(a.name.value)))),
          ("time", Json.obj(("value", Json.fromLong(a.time.value)))),
          ("unit", Json.obj(("value", Json.fromString(TimeUnit.toStringValue(a.unit)))))
        )
      }
  implicit val deDecoder: io.circe.Decoder[DeferredEvent] = new io.circe.Decoder[DeferredEvent] {
    // A missing or mistyped field at any of the three paths fails the whole decode.
    final def apply(c: io.circe.HCursor): io.circe.Decoder.Result[DeferredEvent] =
      for {
        name <- c.downField("name").downField("value").as[String].map(EventName.apply)
        time <- c.downField("time").downField("value").as[Long].map(Time.apply)
        unit <- c.downField("unit").downField("value").as[String].map(tu => Workflow.TimeUnit.toValue(tu))
      } yield {
        DeferredEvent(name, time, unit)
      }
  }
  /**
   * Encodes the context stored as the agenda item's state. The user goes through the generically
   * derived encoder, and wfiState is embedded as it is.
   */
  implicit val decEncoder: io.circe.Encoder[DeferredEventContext] = new io.circe.Encoder[DeferredEventContext] {
    final def apply(a: DeferredEventContext): Json = Json.obj(
      ("user", a.user.asJson),
      ("workflowId", Json.obj(("value", Json.fromString(a.workflowId.value)))),
      ("id", Json.obj(("value", Json.fromString(a.id.value)))),
      ("evt", a.evt.asJson),
      ("wfiState", a.wfiState)
    )
  }
  implicit val decDecoder: io.circe.Decoder[DeferredEventContext] = new io.circe.Decoder[DeferredEventContext] {
    // Mirror of decEncoder. deferredEventCallback turns a decode failure here into an error Result
    // instead of replaying the event.
    final def apply(c: io.circe.HCursor): io.circe.Decoder.Result[DeferredEventContext] =
      for {
        user <- c.downField("user").as[UserDB.User]
        workflowId <- c.downField("workflowId").downField("value").as[String].map(WorkflowId.apply)
        id <- c.downField("id").downField("value").as[String].map(WorkflowInstanceId.apply)
        evt <- c.downField("evt").as[DeferredEvent]
        wfiState <- c.downField("wfiState").as[Json]
      } yield {
        DeferredEventContext(user, workflowId, id, evt, wfiState)
      }
  }

  /**
   * The listener id must match the one passed to agenda.notify in deferredEvent, so that scheduled
   * items are routed back to deferredEventCallback.
   */
  val deferredEventListener = Listener(ListenerId("Workflow Deferred EventListener"), (item: Item) => {
      deferredEventCallback(item)
  })
  // Registration happens in the constructor, so each WorkflowAPI instance adds its own listener as
  // soon as it is built.
  agenda.add(deferredEventListener)

   // Create a new Workflow Instance.
   // Load, initialize and execute the resulting workflow.
   def sendCreate(user: UserDB.User, workflowId: WorkflowId, json: Json): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]] = {
     // Wraps raw JSON in an event named EventName.wildCard and delegates to the Event overload.
     sendCreate(user, workflowId, Workflow.Event(EventName.wildCard, json))
   }

  /**
   * Loads the definition, finds the start node ids and creates a persisted instance. It reads the
   * new id back from that state, then lays the InitJson defaults under the state and merges in the
   * event. addInitJSON must run first so that the event's keys overlay the defaults.
   */
  def sendCreate(user: UserDB.User, workflowId: WorkflowId, event: Workflow.Event): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]] = {
    log.info("Sending Create WorkflowId:" + workflowId + " " + event.name)
    type RightType = (workflow.model.Workflow, WorkflowInstanceId, Json)
    val result: EitherT[Task, String, RightType] = for {
      wf  <- EitherT(workflowDB.load(user, workflow.model.WorkflowId(workflowId.value)))
      // Finding the start ids cannot produce a Left, so the result is lifted with EitherT.right.
      starts <- EitherT.right[String](Task(getStartStateNodeIds(wf)))
      wfiState <- EitherT(instanceDB.create(wf, starts))
      wfiId <- EitherT(Task(getId(wfiState)))
    } yield {
      (wf, WorkflowInstanceId(wfiId.value), addInitialElxEvent(addInitJSON(wfiState), event.json))
    }

    result.value.flatMap {
      case Left(msg) =>
        Task(Left(Workflow.FailureResult(msg)))

      case Right((wf, wfiId, json)) =>
        executeInstances(user, wf, Model.toWorkflowInstanceId(wfiId), Model.toWFEvent(event.name), json).flatMap {
          case WorkflowInstance.ResultFailure(_, msg) =>
            Task(Left(Workflow.FailureResult(msg)))

          case result: WorkflowInstance.ResultSuccess =>
            // Only the persisted copy is cleaned; the deferred events below still receive the
            // uncleaned result.state.
            val state = cleanForSave(result.state)
            instanceDB.update(wf, state).flatMap {
              case Left(msg) =>
                Task(Left(Workflow.FailureResult(msg)))

              case Right(json) =>
                // Deferred events are scheduled only after the update succeeds. If persistence
                // returns Left, nothing is scheduled.
                val tasks = result.deferedEvents.map(toDeferredEvent).map { (de: DeferredEvent) =>
                  fireDeferedEvent(user, result.state, workflowId, wfiId,  de)
                }

                // Scheduling runs in sequence and the item ids are discarded. A scheduling task
                // that fails fails the whole returned Task.
                Task.sequence(tasks).map { _ =>
                  Right(Workflow.SuccessResult(workflowId.value, wfiId, StateHolder(json)))
                }
            }
        }
    }

  }

  /**
   * Follows the same path as sendCreate but starts from the stored instance state. It skips the
   * InitJson defaults and the lifting of elxAppId.
   */
  override def sendEvent(user: UserDB.User,
                         workflowId: WorkflowId,
                         wfiId: WorkflowInstanceId,
                         evt: Workflow.Event): Task[Either[Workflow.FailureResult, Workflow.SuccessResult]] = {
    // Load the persisted state for the workflow instance
    // Push the event into the state
    // Execute the instance with the new event and persist the result

    log.info("Sending Event " + evt.name)
    // Logs the full event payload, so it appears only at debug level.
    log.debug("Sending Event " + evt.json.noSpaces)

    type RightType = (workflow.model.Workflow, WorkflowInstanceId, Json)
    val result: EitherT[Task, String, RightType] = for {
      wf <- EitherT(workflowDB.load(user, Model.toWorkflowId(workflowId)))
      wfiState <- EitherT(instanceDB.loadById(wf, Model.toWorkflowInstanceId(wfiId)))
      mergedState <-
        EitherT.right[String](Task(addElxEvent(wfiState, evt.json)))
    } yield (wf, wfiId, mergedState)

    result.value.flatMap {
      case Left(msg) =>
        Task(Left(Workflow.FailureResult(msg)))

      // wfiId2 is the id passed in, echoed through the yield.
      case Right((wf, wfiId2, mergedState)) =>
        executeInstances(user, wf, Model.toWorkflowInstanceId(wfiId2), Model.toWFEvent(evt.name), mergedState).flatMap {
          case WorkflowInstance.ResultFailure(_, msg) =>
            Task (Left(Workflow.FailureResult (msg)) )

          case result: WorkflowInstance.ResultSuccess =>
            val cleaned = cleanForSave(result.state)
            instanceDB.update(wf, cleaned).flatMap {
              case Left (msg) =>
                Task (Left(Workflow.FailureResult (msg)) )

              case Right (json) =>
                val tasks = result.deferedEvents.map (toDeferredEvent).map {(de: DeferredEvent) =>
                  fireDeferedEvent(user, result.state, workflowId, wfiId2, de)
                }

                Task.sequence(tasks).map { _ =>
                  Right(Workflow.SuccessResult(workflowId.value, wfiId2, StateHolder(json) ))
                }
              }
        }
    }
  }

  /**
   * Builds one curried executeInstance per state machine, in the order of wf.stateMachines, and
   * chains them through foldResults. Example: with machines A and B, A runs on wfiState and B on
   * A's output. The history entry then compares wfiState with B's output.
   */
  def executeInstances(user: UserDB.User,
                       wf:workflow.model.Workflow,
                       wfiId: workflow.model.WorkflowInstanceId,
                       evt: workflow.model.EventName,
                       wfiState: Json): Task[WorkflowInstance.Result] = {

    val smIdList = wf.stateMachines.map { sm =>
      sm.id
    }

    val tasks: List[Json => Task[WorkflowInstance.Result]] = smIdList.map { smId =>
      executeInstance(user, wf, wfiId, smId, evt) _
    }

    // foldResults always returns Right, so tailRecM never loops again; the chaining happens
    // through recursion inside foldResults.
    Task.tailRecM(tasks){ tasks =>

      foldResults(wfiState)(tasks)

    }.map {
      // A failure comes back without a history entry.
      case f:WorkflowInstance.ResultFailure =>
        f
      case s:WorkflowInstance.ResultSuccess =>
        s.copy(state = addHistory(user, wf, evt, wfiState, s.state))
    }
  }

  /**
   * Passes the state-machine states of both snapshots through augumentState and takes their
   * StatesLens arrays, using an empty vector when the array is absent. It then appends a record of
   * the user, the event, both arrays and a timestamp to the history.
   */
  def addHistory(user: UserDB.User,
                 wf: workflow.model.Workflow,
                 evt: workflow.model.EventName,
                 startState: Json,
                 endState: Json): Json = {

    val fn: (Json) => Json = (n: Json) =>
      {
        augumentState(wf)(n)
    }

    val start = modifyStateMachineStates(startState, fn)
    val startStatesArr = StatesLens.arr.getOption(start).getOrElse(Vector())

    val end = modifyStateMachineStates(endState, fn)
    val endStatesArr = StatesLens.arr.getOption(end).getOrElse(Vector())

    val h = Json.obj(
      ("user", Json.fromString(user.id)),
      ("startState", Json.fromValues(startStatesArr)),
      ("transitionEvent", Json.fromString(evt.value)),
      ("endState", Json.fromValues(endStatesArr)),
      ("ts", timestamp())
    )

    // The entry is appended to the unaugmented endState, so the augmentation shows up only inside
    // the history record.
    HistoryLens.modify(_ ++ Vector(h))(endState)
  }

  /**
   * Curried so that executeInstances can bind everything except the state, which is only known
   * once the previous machine has finished. A missing state-machine state or node id becomes a
   * ResultFailure that carries the unchanged wfiState.
   */
  def executeInstance(user: UserDB.User,
                    wf:workflow.model.Workflow,
                     wfiId: workflow.model.WorkflowInstanceId,
                    stateMachineId: workflow.model.StateMachineId,
                    evt: workflow.model.EventName)(wfiState: Json): Task[WorkflowInstance.Result] = {

    type RightType = WorkflowInstance
    val res: EitherT[Task, String, RightType] = for {
      smState <- EitherT(Task(getStateMachineState(wfiState, stateMachineId)))
      nodeId <- EitherT(Task(getNodeId(smState)))
      instance <- EitherT.right[String](Task(new engine.WorkflowInstance(wfiId, wf, stateMachineId, nodeId)))
    } yield (instance)

    res.value.flatMap {
      case Left(msg) =>
        Task(WorkflowInstance.ResultFailure(wfiState, msg))

      case Right(instance) =>
        instance.event(WorkflowExecutor.Context(instance.id, stateMachineId, wf, user, wfiState), evt)
    }
  }

  /**
   * Runs the functions left to right, passing each success's state to the next and stopping at the
   * first failure. An empty list, meaning a workflow with no state machines, yields a failure with
   * an empty object as its state.
   */
  def foldResults(wfiState: Json)(tasks: List[Json => Task[WorkflowInstance.Result]]): Task[Either[List[Json => Task[WorkflowInstance.Result]], WorkflowInstance.Result]] = {
    tasks match {

      case Nil =>
        Task(Right(WorkflowInstance.ResultFailure(Json.obj(), "Empty instance task list")))

      case fn :: Nil =>
        val result: Task[WorkflowInstance.Result] = fn(wfiState)
        result.map { (theval: WorkflowInstance.Result) =>
           Right(theval)
        }

      case fn :: tail =>
        val task: Task[WorkflowInstance.Result] = fn(wfiState)
        task.flatMap { (result: WorkflowInstance.Result) =>
          result match {
            case x:WorkflowInstance.ResultFailure =>
              Task(Right(x))
            case s:WorkflowInstance.ResultSuccess =>
              foldResults(s.state)(tail)
          }
        }
    }
  }

  /**
   * Returns a Task of the agenda item id. The id is only logged by the callers.
   */
  def fireDeferedEvent(user: UserDB.User, wfiState: Json, workflowId: WorkflowId, id: WorkflowInstanceId, evt: DeferredEvent) = {
    log.info("Deferred Event found " + evt)
    val defCxt = DeferredEventContext(user, workflowId, id, evt, wfiState)
    deferredEvent(defCxt).map{itemId =>
      log.info("Deferred Event fired: " + itemId)
      itemId
    }
  }

  /**
   * The match has one catch-all case, so every user takes the same path; the raw tuples are
   * wrapped into typed ids.
   */
  override  def getWorkflowChoices(user: UserDB.User): Task[List[(WorkflowId, WorkflowName)]] = {
    user match {
      case p =>
        workflowDB.getWorkflowChoices(user).map { c => (WorkflowId(c._1) , WorkflowName(c._2)) }.toListL
    }
  }

  /**
   * Runs JsonUtils.prepareState on the loaded state before wrapping it, so callers see the
   * prepared form rather than the stored document.
   */
  override def loadInstanceById(user: UserDB.User, workflowId: Workflow.WorkflowId, id: Workflow.WorkflowInstanceId):Task[Either[String, StateHolder]] = {
    type RightType = StateHolder
    val result: EitherT[Task, String, RightType] = for {
      wf <- EitherT(workflowDB.load(user, workflow.model.WorkflowId(workflowId.value)))
      json <- EitherT(instanceDB.loadById(wf, Model.toWorkflowInstanceId(id)).map {
        a => a.map {json => JsonUtils.prepareState(wf, json)}
      }
      ).map(StateHolder.apply)
    } yield json

    result.value

  }

  /**
   * A failure to load the definition is logged and gives an empty stream rather than a failed one.
   */
  override def loadAllInstances(user: User, workflowId: Workflow.WorkflowId, filters: Option[Bson]):Observable[Document] = {
    Observable.fromTask(workflowDB.load(user, Model.toWorkflowId(workflowId))).flatMap {
      case Left(msg) =>
        log.error(msg)
        Observable.empty
      case Right(wf) =>
        instanceDB.loadAll(wf, filters).map{doc =>
          prepareState(wf, doc)
        }
    }
  }

  /**
   * Round-trips through JSON text. If the document's JSON does not parse, the original document is
   * returned untouched.
   */
  def prepareState(wf:workflow.model.Workflow, doc:Document):Document = {
    io.circe.parser.parse(doc.toJson()).toOption.map { json =>
      ETLRecord(JsonUtils.prepareState(wf, json).noSpaces)
    }.getOrElse(doc)
  }

  /**
   * Converts the delay to minutes, e.g. 2 Hours gives 120 and 3 Days gives 4320. Any exception
   * inside the Try gives 1. Math.max then raises zero or negative results to one minute, and that
   * includes a product that has overflowed Int into a negative number.
   */
  def deferredEvent(cxt: DeferredEventContext): Task[ItemId] = {

    val minutes:Int =  scala.util.Try{cxt.evt.unit match {
      case TimeUnit.Minutes =>
        cxt.evt.time.value.toInt
      case TimeUnit.Hours =>
        cxt.evt.time.value.toInt * 60
      case TimeUnit.Days =>
        cxt.evt.time.value.toInt * 60 * 24
    }
    }.getOrElse(1)

    log.info("scheduling deferred " + cxt.evt.name + " firing in " + minutes.toInt + " minutes")

    val minute = EpochMinute.now.addMinutes(Math.max(minutes.toInt, 1))
    // The context is serialised with decEncoder and handed back to deferredEventListener at the
    // scheduled minute.
    agenda.notify(minute, deferredEventListener.listenerId, cxt.asJson)
  }

  /**
   * Replays the stored event through sendEvent, which reloads the instance from the database; the
   * wfiState saved in the context is not used. Every outcome, including a decode error, becomes a
   * Result, and any exception thrown is captured by the Try.
   */
  def deferredEventCallback(item: Item):Try[Result] = {

    scala.util.Try{
      // Here we use blocking I/O to keep things simple
      log.info("Received callback with " + item)

      item.state.as[DeferredEventContext] match {
        case Left(err) =>
          Result(Json.fromFields(List(("error", Json.fromString(err.getMessage())))))

        case Right(defCxt) =>

          val future = sendEvent(defCxt.user, defCxt.workflowId, defCxt.id, Workflow.Event(defCxt.evt.name)).map{
            case Right(r: Workflow.SuccessResult) =>
              Result(Json.fromFields(List(("success", Json.fromString("ok")))))
            case Left(Workflow.FailureResult(msg)) =>
              Result(Json.fromFields(List(("error", Json.fromString(msg)))))
          }.runToFuture

          // Blocks the agenda's calling thread with no timeout until the event has been processed
          // and persisted.
          Await.result(future, Duration.Inf)
      }
    }
  }

  /**
   * Reads the time and unit from timeInfo through the lenses. If either is absent, it defaults to
   * 1 minute.
   */
  def toDeferredEvent(evt: workflow.model.engine.DeferredEvent): DeferredEvent = {
    val e = EventName(evt.name.value)
    val deOpt = (for {
        t <- TimeLens.getOption(evt.timeInfo)
        u <- UnitLens.getOption(evt.timeInfo)
    } yield (DeferredEvent(e, Time(t), TimeUnit.toValue(u))))

    deOpt.getOrElse(DeferredEvent(e, Time(1L), TimeUnit.Minutes))
  }

  def addInitJSON(json: Json):Json = {
    InitJson.deepMerge(json)
  }

  /**
   * Besides adding the event, copies a top-level elxAppId from the event to the top level of the
   * instance document, e.g. {"elxAppId": 7} in the event gives "elxAppId": 7 on the root.
   */
  def addInitialElxEvent(json: Json, elxEvent: Json):Json = {
    // Note we extract the elxAppId from ElxEvent to the TOP LEVEL OF THE DOCUMENT!
    val base = addElxEvent(json, elxEvent)
    elxEvent.hcursor.downField("elxAppId").focus match {
      case Some(elxAppId) =>
        base.deepMerge(Json.obj(("elxAppId", elxAppId)))
      case None =>
        base
    }
  }

  /**
   * Both branches reset elxRedirect to an empty string, so a redirect left in the stored state
   * never survives a new event.
   */
  def addElxEvent(json:Json, elxEvent: Json): Json = {
        // Add the ElxEvent into the document, but only if its not empty
    elxEvent.mapObject { jsonFields =>
        // An empty event object leaves any earlier elxEvent in place; a non-empty one replaces it
        // through deepMerge.
        jsonFields.isEmpty match {
          case true =>
              json.deepMerge(Json.obj(
                ("elxRedirect", Json.fromString(""))
              )).asObject.getOrElse(jsonFields)
          case false =>
            json.deepMerge(Json.obj(
              ("elxEvent", elxEvent),
              ("elxRedirect", Json.fromString(""))
            )).asObject.getOrElse(jsonFields)
        }
    }
  }
}
