/*
 * Immutable task record holding its container, priority, status, assignee, due date and an
 * optional last status change value.
 */
package ambience.task

final case class LinkedTask(
    _id: String,
    taskName: String,
    containerId: String,
    priority: Priority,
    status: Status,
    assignedTo: String,
    dueDate: String,
    lastStatusChange: Option[Long]
)
