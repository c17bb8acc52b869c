package ambience.workflow.engine

import ambience.module.UserDB.User
import ambience.workflow.engine.WorkflowExecutor.Context
import ambience.workflow.engine.db.WorkflowInstanceErrorDB
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task
import workflow.model._

trait WorkflowExecutor {

  /**
    * Run the action on exit of the current node of the workflow instance.
    *
    * @param a the action
    * @return a new state of the workflow instance
    */
  def runOnExit(a: Action)(cxt: Context): Task[Either[String, Json]]

  /**
    * Run the action on transition between nodes of a workflow instance.
    *
    * @param a the action
    * @return a new state of the workflow instance
    */
  def runOnTransition(a: Action)(cxt: Context): Task[Either[String, Json]]

  /**
    * Run the action on entry of the state machine.
    *
    * @param a the action
    * @return a new state of the workflow instance
    */
  def runOnEntry(a: Action)(cxt: Context): Task[Either[String, Json]]

  /**
    * Evaluates the `Condition` on the state of the workflow instance.
    *
    * @param condition the condition
    * @return true if the condition evaluated to `true` or `false` otherwise.
    */
  def isTrue(condition: Condition)(cxt: Context): Task[Either[String, Boolean]]
}

object WorkflowExecutor {
  /**
   * Resolved on first use, not when this object loads, so the registry must hold a
   * WorkflowInstanceErrorDB by then.
   */
  lazy val errorDB: WorkflowInstanceErrorDB = Elixir.get[WorkflowInstanceErrorDB]

  /**
   * Actions and conditions see the instance state as raw Json and return a new state instead of
   * changing this one.
   */
  case class Context(id: WorkflowInstanceId, stateMachineId: StateMachineId, workflow: Workflow, user: User, wfiState: Json)

}
