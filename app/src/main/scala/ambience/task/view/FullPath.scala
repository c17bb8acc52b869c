package ambience
package task
package view

import scala.collection.mutable.HashMap

object FullPath {

	final case class Info(private val map: Map[String, List[PartTreeItem]]) {
		def getFullPath(taskId: String): List[PartTreeItem] =
			// Reversed so the path runs root first.
			map.getOrElse(taskId, List()).reverse
	}

	def build(pt: PartTree): Info = {
		// each entry holds the path from the item up to the root, nearest first
		def buildItem(map: HashMap[String, List[PartTreeItem]])(
			item: PartTreeItem
		): Unit = {
			map += item.part._id -> (item :: map.getOrElse(item.part.parentId, List()))
			item.children.foreach(buildItem(map))
		}

		val map = HashMap[String, List[PartTreeItem]]()
		// Roots find this empty path under their parent id, so every path starts at a root.
		map += "" -> List()
		pt.roots.foreach(buildItem(map))
		Info(map.toMap)
	}
}
