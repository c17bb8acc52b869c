/*
 * Groups the workflow ETL step builders into one category and registers each of them with
 * StepBuilderRegistry, together with the "workflow-etl" translations. It also offers two lookups
 * between workflow ids and names. One turns an id into a display label through WorkflowDB, and the
 * other finds a workflow's id by its name in the Mongo workflow collection.
 */
package ambience
package workflow.etl

import api.Workflow
import etl._
import workflow.MongoHelper
import workflow.designer.db.WorkflowDB
import _root_.workflow.model.WorkflowId

import com.alvator.arch._
import com.alvator.mongodb.FindOptions
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections._

import monix.eval.Task

object WorkflowCategory extends ETLNodeCategory {
  val systemConfig: SystemConfig =
    Elixir.get[SystemConfig]

  lazy val all: List[Builder] = List(
    AddToElxPrivate,
    AddToElxPublic,
    CleanInstances,
    CreateInstance,
    CreateInstanceField,
    DuplicateWorkflow,
    GetAllInstances,
    GetCurrentState,
    GuardEndPoint,
    LookupStates,
    MergeToElxPrivate,
    MergeToElxPublic,
    RemoveElxPrivate,
    SendEvent,
    SetElxRedirect)

  lazy val definition: ETLStepCategory =
    // Step types appear in the same order as the builders in all.
    ETLStepCategory("Category.workflow", all.map(builder => builder.stepType))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("workflow-etl")
  }

  def lookupWorkflowName(id: String): Task[String] = {
    val designerDB: WorkflowDB =
      Elixir.get[WorkflowDB]

    import designerDB._

    // A missing name still yields a label; for example, id "abc" with no stored name gives
    // "Workflow: <unknown> (abc)".
    getName(WorkflowId(id)).map(optName => s"Workflow: ${optName.getOrElse("<unknown>")} ($id)")
  }

  def lookupWorkflowId(name: String): Task[Either[String, Workflow.WorkflowId]] = {
    // Only _id is fetched, since nothing else is read from the match.
    val options = FindOptions.projections(include("_id"))

    // Only the first match is used when names repeat. No match, or an _id that is not a string,
    // gives Left("Workflow <name> not found").
    MongoHelper.workflowDB.findO(Filters.eq("name", name), options).firstOptionL.map(optDoc =>
      optDoc.flatMap(
        doc =>
          doc.get[BsonString]("_id").map(bs => Workflow.WorkflowId(bs.getValue))).toRight(s"Workflow $name not found"))
  }
}
