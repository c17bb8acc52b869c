package ambience.task.etl

import ambience.task.{Part, PartTree, PartTreeItem}

object CloneTree {

  /**
   * @param map Map of [oldId, newId]
   * @param pt Part Tree to be cloned
   * @param newContainerId The containerId all these cloned parts should be part of
   * @return Cloned and adjusted Part Tree
   */
  def apply(
      map: Map[String, String],
      pt: PartTree,
      newContainerId: String
  ): PartTree = pt.copy(
    newContainerId,
    fixDependencies(
      pt.roots.flatMap(pti => build(map, newContainerId)(pti))
    )
  )

  def build(lookup: Map[String, String], newContainerId: String)(
      pti: PartTreeItem
  ): Option[PartTreeItem] = {
    // Items whose _id has no entry in lookup are dropped along with their whole subtree. An
    // unmapped parentId becomes "".
    lookup.get(pti.part._id).map { newId =>
      PartTreeItem(
        pti.part.copy(
          _id = newId,
          containerId = newContainerId,
          parentId = lookup.getOrElse(pti.part.parentId, "")
        ),
        pti.depth,
        fixDependencies(
          pti.children.flatMap(c => build(lookup, newContainerId)(c))
        )
      )
    }
  }

  // Each item depends on its previous sibling; the first one depends on nothing
  def fixDependencies(ptis: Vector[PartTreeItem]): Vector[PartTreeItem] =
    // This runs on already-cloned items, so dependsOn holds the new ids. Dropped siblings are
    // skipped in the chain. For idx 0, lift(-1) gives None, so the first item gets "".
    ptis.zipWithIndex.map { case (pti, idx) =>
      pti.copy(
        part = pti.part.copy(dependsOnId =
          ptis.lift(idx - 1).map(_.part._id).getOrElse("")
        )
      )
    }

  /**
   * Pre-order: each part comes before its descendants.
   */
  def getAllParts(pt: PartTree): Vector[Part] =
    pt.roots.flatMap(pti => getAllParts(pti))

  def getAllParts(pti: PartTreeItem): Vector[Part] =
    pti.part +: pti.children.flatMap(c => getAllParts(c))
}
