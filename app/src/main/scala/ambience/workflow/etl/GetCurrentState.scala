/*
 * Enriches each ETL record with the current node labels of its workflow instance, using two
 * configurable field names to find the workflow id and instance id. The panel methods show and
 * save those field names as Info JSON, and build decodes the same JSON into a flow that sends
 * every record through run. Run loads the workflow first, then the instance, and hands both to
 * buildResult. If a field is absent or a load fails, the record and message go to cxt.logRecord
 * instead.
 */
package ambience
package workflow.etl

import api.Workflow.StateHolder
import arch._
import bson.BsonETL
import etl._
import etl.serverui._
import panel.Panel
import workflow.designer.db.WorkflowDB
import workflow.engine.db.WorkflowInstanceDB
import _root_.workflow.model._

import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
  * ETL step that determines the current state of a Workflow.
  */
object GetCurrentState extends PanelBuilder with LoggingHelper2 {

  /**
   * Resolved from Elixir on first use, not when the object is initialised.
   */
  lazy val workflowDB: WorkflowDB = Elixir.get[WorkflowDB]

  lazy val workflowInstanceDB: WorkflowInstanceDB = Elixir.get[WorkflowInstanceDB]

  /**
    * Reduced state information -- just the state machine id and node id.
    */
  final case class ShortState(stateMachineId: String,
                              nodeId: Int)

  /**
   * Record field names to read the ids from; the defaults apply when the step's JSON omits them.
   */
  final case class Info(workflowField: String = "workflowId",
                        workflowInstanceField: String = "workflowInstanceId")

  override val stepType = ETLStepType("workflow.GetCurrentState")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the defaults so the panel still opens, while build
    // reports the same failure as a BuildError.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val wf = PanelItem.text("workflowField", "Workflow Id Field", info.workflowField)
    val wfi = PanelItem.text("workflowInstanceField", "Instance Id Field", info.workflowInstanceField)
    Task(Panel(List(wf, wfi)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // On success the step's json is replaced by the re-encoded Info; a decode failure returns
      // its message as Left.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step)(err),
      info => run(cxt, info)(_)
    )

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // The chain stops at the first Left, so the instance lookup, which needs the loaded Workflow,
    // runs only after the workflow loads.
    val pair = for {
      workflow <- EitherTELM(getWorkflow(cxt, info, doc))
      wfi <- EitherTELM(getWorkflowInstance(cxt, info, doc, workflow))
    } yield (workflow, wfi)

    pair.value flatMap {
      case Right((workflow, wfi)) =>
        Task.now(buildResult(doc, workflow, wfi))
      case Left(msg) =>
        cxt.logRecord(doc, msg)
    }
  }

  // get the document's current workflow
  def getWorkflow(cxt: Builder.Context, info: Info, doc: ETLRecord): TELM[Workflow] = {
    BsonETL.getString(doc, info.workflowField) match {
      case Some(workflowId) =>
        // Load failures are logged at Error level, while a missing id field only gives a Warn.
        workflowDB.load(cxt.user, WorkflowId(workflowId.getValue)) map (_.left.map(msg => LogMessage.Error(msg)))
      case None =>
        Task.now(Left(LogMessage.Warn(s"No field ${info.workflowField} found")))
    }
  }

  // return value in Left indicates an error that should be output to the log, otherwise Right holds the instance.
  def getWorkflowInstance(cxt: Builder.Context, info: Info, doc: ETLRecord, workflow: Workflow): TELM[StateHolder] = {
    BsonETL.getString(doc, info.workflowInstanceField) match {
      case Some(wfiId) =>
        workflowInstanceDB.loadById(workflow, WorkflowInstanceId(wfiId.getValue)) map {
          case Right(wfi)   => Right(StateHolder(wfi))
          case Left(msg)    => Left(LogMessage.Error(msg))
        }
      case None =>
        Task.now(Left(LogMessage.Warn(s"No field ${info.workflowInstanceField} found")))
    }
  }

  /**
   * Reads the instance JSON's "states" array as ShortState values; a missing or undecodable array
   * gives None.
   */
  val States = JsonLens.root.selectDynamic("states").as[List[ShortState]]

  // stores the label of each state machine's current node under "elxState.<state machine name>"
  def buildResult(in: ETLRecord, workflow: Workflow, wfi: StateHolder): ETLRecord = {
    def getState(id: String): Option[StateMachine] = workflow.stateMachines.find(_.id.value == id)

    val states = States.getOption(wfi.json) getOrElse Nil
    log.info(s"buildResult states=$states")
    // Example: state ("a", 3), where machine "a" is named Approval and its node 3 is labelled
    // Review, adds elxState.Approval = "Review". An unknown machine id or node id leaves the
    // record unchanged.
    states.foldLeft(in) { (doc, shortState) =>
      getState(shortState.stateMachineId) match {
        case Some(state) =>
          state.graph.nodes.find(_.id.value == shortState.nodeId) match {
            case Some(node) =>
              BsonETL.put(doc, s"elxState.${state.name.value}", BsonString(node.label))
            case None =>
              doc
          }
        case None =>
          doc
      }
    }
  }
}
