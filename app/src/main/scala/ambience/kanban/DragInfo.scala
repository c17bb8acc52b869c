/*
 * Immutable value holding three string identifiers and an event name, with structural equality.
 */
package ambience.kanban

final case class DragInfo(kanbanId: String, workflowId: String, workflowInstanceId: String, eventName: String) {}
