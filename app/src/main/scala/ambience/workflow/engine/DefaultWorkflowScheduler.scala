/*
 * Scheduler whose schedule and stop calls only print a line to standard output.
 */
package ambience.workflow.engine

import workflow.model.Action

class DefaultWorkflowScheduler extends WorkflowScheduler {

  override def schedule(a: Action): Unit = {
    println("schedule")
  }

  override def stopScheduler(): Unit = {
    println("scheduler stopped")
  }
}
