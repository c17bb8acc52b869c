/*
 * Flattens a part tree depth-first, each item before its children, into a lazy list, so a lookup
 * by part id stops at the first match.
 */
package ambience.task.manager

import ambience.task.{PartTree, PartTreeItem}

object PartTreeUtils {
  def lazyList(pt: PartTree): LazyList[PartTreeItem] =
    LazyList.concat(pt.roots.flatMap(lazyList))

  def lazyList(pti: PartTreeItem): LazyList[PartTreeItem] = {
    pti #:: LazyList.concat(pti.children.flatMap(lazyList))
  }

  def findPartTreeItem(partTree: PartTree, partId: String): Option[PartTreeItem] = {
    lazyList(partTree).find(_.part._id == partId)
  }
}
