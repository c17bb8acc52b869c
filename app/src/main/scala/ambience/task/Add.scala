/*
 * Carries the inputs for adding a task as one immutable value.
 */
package ambience.task

final case class Add(
    containerId: String,
    parentId: String,
    dependsOnId: String,
    name: String,
    description: String,
    labels: Set[String],
    priority: Priority,
    dueDate: String,
    estimatedTimeUnits: Int,
    actualTimeUnits: Int
)
