/*
 * Storage interface for workflows. Loads return either an error message or the workflow, saves
 * take raw JSON, and choice pairs are streamed.
 */
package ambience
package workflow.designer.db

import ambience.module.UserDB.User
import _root_.workflow.model.{Workflow, WorkflowId}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

trait WorkflowDB {
  val mongoDB: MongoDB
  def load(user: User, id: WorkflowId): Task[Either[String, Workflow]]
  def loadForDesigner(user: User, id: WorkflowId): Task[Either[String, Workflow]]
  def save(user: User, wf: Json): Task[Unit]
  def getWorkflowChoices(user: User): Observable[(String, String)]
  def getName(id: WorkflowId): Task[Option[String]]
}
