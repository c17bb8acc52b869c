/*
 * Reports a workflow instance failure to the error log and returns an ErrorMessage for the caller.
 */
package ambience.workflow.engine.db

import ambience.workflow.engine.WorkflowInstance.{ErrorMessage, ResultFailure}
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.MongoDB
import workflow.model._

class DefaultWorkflowInstanceErrorDB(val mongoDB: MongoDB)
  extends WorkflowInstanceErrorDB with LoggingHelper2 {

  def logError(wf: Workflow, error: ResultFailure): ErrorMessage = {
    val msg = s"Error state:${error.state} ${error.msg}"

    log.error(msg)

    // Only the failure message goes into the result; the state appears only in the log line.
    ErrorMessage(s"Error ${error.msg}")
  }
}
