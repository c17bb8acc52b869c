/*
 * Wraps a kanban board's name in its own type.
 */
package ambience.kanban.management

final case class KanbanName(value: String)
