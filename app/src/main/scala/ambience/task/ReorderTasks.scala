/*
 * Holds a requested new order of sub-task ids, paired with the part info of an update.
 */
package ambience.task

final case class ReorderTasks(partInfo: Update.PartInfo, subTaskOrder: List[String])
