/*
 * Prunes a part tree to the items whose ids are in the set, so an excluded item drops its whole
 * subtree, then relinks each surviving sibling list; getAllParts flattens a tree with each parent
 * before its children.
 */
package ambience.task
package etl

object RetainTree:

  def apply(ids: Set[String], pt: PartTree): PartTree = pt.copy(
    roots = fixDependencies(pt.roots.flatMap(build(ids))))

  def build(ids: Set[String])(pti: PartTreeItem): Option[PartTreeItem] =
    if ids.contains(pti.part._id) then
      Some(PartTreeItem(pti.part, pti.depth, fixDependencies(pti.children.flatMap(build(ids)))))
    else
      None

  // Each item depends on its preceding sibling; the first one depends on nothing.
  def fixDependencies(ptis: Vector[PartTreeItem]): Vector[PartTreeItem] =
    ptis.zipWithIndex.map { case (pti, idx) =>
      // For the first sibling, lift at index -1 gives None, which becomes the empty parentId.
      val parentId = ptis.lift(idx - 1).map(_.part._id).getOrElse("")
      pti.copy(part = pti.part.copy(parentId = parentId))
    }

  def getAllParts(pt: PartTree): Vector[Part] = pt.roots.flatMap(getAllParts)

  def getAllParts(pti: PartTreeItem): Vector[Part] =
    pti.part +: pti.children.flatMap(getAllParts)
