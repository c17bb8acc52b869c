/*
 * A task that names the task it depends on, letting DependencySorter order it.
 */
package ambience.task

case class DependentLinkedTask(
    _id: String,
    taskName: String,
    containerId: String,
    priority: Priority,
    status: Status,
    assignedTo: String,
    dueDate: String,
    lastStatusChange: Option[Long],
    dependsOnId: String)
  extends Dependent:

  /**
   * Copies every field except dependsOnId into a LinkedTask.
   */
  def asLinkedTask: LinkedTask = LinkedTask(_id, taskName, containerId, priority, status, 
    assignedTo, dueDate, lastStatusChange)
end DependentLinkedTask
