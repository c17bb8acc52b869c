/*
 * Contract for recording a workflow instance failure and turning it into an ErrorMessage.
 */
package ambience.workflow.engine.db

import ambience.workflow.engine.WorkflowInstance.{ErrorMessage, ResultFailure}
import com.alvator.mongodb.MongoDB
import workflow.model._

trait WorkflowInstanceErrorDB {
  val mongoDB : MongoDB
  def logError(wf: Workflow, error: ResultFailure) : ErrorMessage
}
