/*
 * Immutable record pairing a PartInfo with container and parent identifiers.
 */
package ambience.task
import Update.*

final case class MoveTask(partInfo: PartInfo, containerId: String, parentId: String)
