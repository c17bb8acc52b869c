/*
 * Groups the top-level tree items under the id of the container they belong to.
 */
package ambience
package task

import java.lang.String

final case class PartTree(containerId: String, roots: Vector[PartTreeItem])
