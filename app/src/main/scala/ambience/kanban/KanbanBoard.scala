/*
 * Models kanban boards tied to a form and a workflow, with columns keyed by workflow node id
 * holding items keyed by form instance id. KanbanColumns is immutable: adding returns a copy, and
 * its list and lookup maps are built lazily.
 */
package ambience.kanban

object KanbanBoard {
  val Version = 1
}

final case class KanbanBoard(_id: String,
                             name: String,
                             owner: String,
                             version: Int = KanbanBoard.Version,
                             formId: String,
                             workflowId: String,
                             formOrder: List[String])

final case class KanbanColumns(columns: List[KanbanColumn]) {

  /**
   * Appends the item to the end of each column whose wfNodeId equals nodeId; if none match, the
   * columns come back unchanged.
   */
  def addItem(nodeId: Int, item: KanbanItem): KanbanColumns =
    copy(
      columns = columns.map(col =>
        if (col.wfNodeId == nodeId)
          col.copy(items = col.items ++ List(item))
        else
          col
      )
    )

  lazy val items: List[KanbanItem] =
    columns.flatMap(_.items)

  lazy val itemMap: Map[String, KanbanItem] =
    // If two items share a formInstanceId, toMap keeps the later one.
    items.map(i => i.formInstanceId -> i).toMap

  lazy val columnMap: Map[Int, KanbanColumn] =
    columns.map(col => col.wfNodeId -> col).toMap
}

/**
 * Both a column and an item extend this.
 */
sealed trait KanbanDropLocation

final case class KanbanColumn(wfNodeId: Int,
                              title: String,
                              canAdd: Option[String],
                              transitionsTo: Map[Int, String],
                              items: List[KanbanItem] = Nil) extends KanbanDropLocation

final case class KanbanItem(label: String,
                            clsName: String,
                            style: String,
                            formInstanceId: String) extends KanbanDropLocation
