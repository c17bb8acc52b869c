/*
 * Turns a part tree into a flat list of its leaf parts, each paired with its ancestors' ids,
 * nearest first, which callers can filter by a test on the part.
 */
package ambience.task.etl

import ambience.task.{Part, PartTree, PartTreeItem}

object InvertedTree {

  final case class InvPartTree(leaves: List[Leaf]) {
    def +(other: InvPartTree): InvPartTree = InvPartTree(leaves ++ other.leaves)
  }

  final case class Leaf(pti: Part, parents: List[String])

  def invert(pt: PartTree): InvPartTree =
    pt.roots
      .map(pti => invert(Nil)(pti))
      .foldLeft(InvPartTree(Nil))((a, b) => a + b)

  /**
   * Inner parts become no leaf of their own; for root R, child C and leaf L, L gets parents
   * List(C, R).
   */
  def invert(parents: List[String])(pti: PartTreeItem): InvPartTree = {
    if (pti.children.isEmpty)
      InvPartTree(List(Leaf(pti.part, parents)))
    else
      pti.children
        .map(invert(pti.part._id :: parents))
        .foldLeft(InvPartTree(Nil))((a, b) => a + b)
  }

  def retainParts(
      ipt: InvPartTree,
      test: Part => Boolean
  ): InvPartTree = InvPartTree(ipt.leaves.filter(leaf => test(leaf.pti)))
}
