package ambience.workflow.engine

import workflow.model._

/**
 * Scheduling returns Unit, so callers get no result back.
 */
trait WorkflowScheduler {
  /**
    * Schedule an Action to run.
    *
    * @param a the Action from a state machine node to execute
    */
  def schedule(a: Action): Unit

  def stopScheduler(): Unit
}
