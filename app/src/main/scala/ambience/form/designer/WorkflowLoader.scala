package ambience.form.designer

import com.alvator.arch.Elixir
import monix.eval.Task

import ambience.api.Workflow
import ambience.module.UserDB.User

// $COVERAGE-OFF$Not unit testable
/** Retrieves the workflows that can be started by a user from the workflow
 *  engine
 */
object WorkflowLoader {

  /** Defines a workflow */
  final case class WorkflowKey(id: String, name: String)

  /** Loads the workflows from the workflow engine.
   *  @param user the user requesting the workflow set
   *  @return a Task that retrieves the workflows
   */
  def apply(user: User): Task[List[WorkflowKey]] = {
    // The Workflow service is looked up again on every call rather than held by this object.
    val api = Elixir.get[Workflow]

    // In each choice pair, the first element's value becomes the id and the second's the name. The
    // list order is kept.
    api.getWorkflowChoices(user).map(_.map(item =>
      WorkflowKey(item._1.value, item._2.value)))
  }
}
// $COVERAGE-ON$
