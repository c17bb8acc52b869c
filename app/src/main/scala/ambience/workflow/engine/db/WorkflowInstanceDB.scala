/*
 * Declares storage for workflow instances: loading one by id or many as a stream with an optional
 * Bson filter, creating from start nodes, updating, and cleaning. Every call takes the Workflow
 * the instances belong to.
 */
package ambience.workflow.engine.db

import brarotra.NodeId
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.Document
import workflow.model.{StateMachineId, Workflow, WorkflowInstanceId}

trait WorkflowInstanceDB {
  def loadById(wf: Workflow, id: WorkflowInstanceId): Task[Either[String, Json]]

  def loadAll(wf: Workflow, filters: Option[Bson]): Observable[Document]

  def update(wf: Workflow, json: Json): Task[Either[String, Json]]

  def create(wf: Workflow, startNodes: List[(StateMachineId, NodeId)]): Task[Either[String, Json]]

  def clean(wf: Workflow): Task[Long]
}
