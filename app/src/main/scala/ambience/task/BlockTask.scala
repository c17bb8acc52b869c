/*
 * Pairs an Update.PartInfo and container id with a blocker id.
 */
package ambience.task

import ambience.task.Update.PartInfo

final case class BlockTask(
    partInfo: PartInfo,
    containerId: String,
    blockerId: String
)
