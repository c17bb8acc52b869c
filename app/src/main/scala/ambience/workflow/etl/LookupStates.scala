/*
 * Expands each incoming ETL record into one record per workflow state, using a workflow id read
 * from a configurable field of the record. Info holds that field name: buildPanel shows it,
 * savePanel stores it as the step's JSON, and build decodes that JSON into the running flow. For
 * each record, run loads the workflow and buildResults appends state machine and state fields to a
 * copy of the record. A record with no value in the field, or whose workflow fails to load,
 * produces nothing, and a warning is logged when the empty stream completes.
 */
package ambience.workflow.etl

import ambience.bson.BsonETL._
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BuildError, Builder, ETLRecord, ETLStep, ETLStepType, BsonFlow}
import ambience.panel.Panel
import ambience.workflow.designer.db.WorkflowDB
import cats.implicits._
import com.alvator.arch.LogMessage.Warn
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import workflow.model.{State, StateMachine, Workflow, WorkflowId}

object LookupStates extends PanelBuilder with LoggingHelper2 {
  /**
   * Looked up on first access rather than when the object is initialised.
   */
  lazy val workflowDB: WorkflowDB = Elixir.get[WorkflowDB]

  val stepType: ETLStepType = ETLStepType("workflow.LookupStates")

  final case class Info(
    workflowField: String = "workflowId"
  )

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that is empty or fails to decode falls back to the default field name, so the panel
    // still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val output = PanelItem.text("workflowField", "Workflow Id Field", info.workflowField)
    Task(Panel(output :: Nil))
  }

  /**
   * A decode failure becomes a Left holding the circe message; on success the Info replaces the
   * step's whole JSON.
   */
  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => {
            val json = info.asJson
            step.copy(json = json)
          }
        )
    )

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Each record can expand into zero or more output records.
    from.flatMap(run(cxt, info))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[ETLRecord] =
    getString(doc, info.workflowField)
      .map(run(cxt, _, doc))
      .getOrElse {
        Observable.empty[Document].doOnComplete(cxt.logT(Warn("No field " + info.workflowField + " found")))
      }

  def run(cxt: Builder.Context, workflowId: BsonString, doc: ETLRecord): Observable[ETLRecord] =
    // The reason a load fails is discarded; only the id appears in the warning.
    Observable.fromTask(workflowDB.load(cxt.user, WorkflowId(workflowId.getValue)))
      .flatMap {
        case Right(workflow) =>
          buildResults(doc, workflow)

        case Left(_) =>
          Observable.empty[Document].doOnComplete(cxt.logT(Warn(s"Workflow $workflowId not found")))
      }

  def buildResults(in: ETLRecord, workflow: Workflow): Observable[ETLRecord] = {
    // Example: two state machines with three and two states give five records.
    val nodes: List[Document] =
      workflow.stateMachines
        .flatMap((sm: StateMachine) => sm.graph.nodes.flatMap((node: State) => {
          ETLRecord(
            "stateMachineId" -> BsonString(sm.id.value),
            "stateMachineName" -> BsonString(sm.name.value),
            "stateId" -> BsonInt32(node.id.value),
            "stateLabel" -> BsonString(node.label)
          ) ::
          Nil
        }))

    Observable.fromIterable(nodes.map(node => in ++ node))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // Bad step JSON is turned into a BuildError by error(step) instead of a flow.
    json.as[Info].bimap(error(step), info => run(cxt, info))
  }
}
