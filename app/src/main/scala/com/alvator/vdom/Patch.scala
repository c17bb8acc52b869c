package com.alvator.vdom

/**
 * A change to a rendered tree, applied by vdom.mutable.VPatcher.
 */
sealed trait Patch

/** Applies patch to the node reached by following the child indices in path. */
final case class PathPatch(patch: Patch, path: Seq[Int]) extends Patch

/** Drops the children at removes, then moves child `from` into slot `to` for each move. */
final case class ChildOrder(removes: Seq[Int], moves: Seq[(Int, Int)])
final case class OrderChildrenPatch(order: ChildOrder) extends Patch

final case class AndThenPatch(left: Patch, right: Patch) extends Patch

/** A None value removes the attribute. */
final case class AttrKeyValue(key: AttrKey, value: Option[String])
final case class KeyValuePatch(keyValues: Seq[AttrKeyValue]) extends Patch

/** A None value removes the style property. */
final case class StyleKeyValue(key: String, value: Option[String])
final case class StylePatch(keyValues: Seq[StyleKeyValue]) extends Patch

case object RemovePatch extends Patch

/** Inserts node at pos among the target's children, or appends it when pos is None. */
final case class InsertPatch(node: VNode, pos: Option[Int]) extends Patch

final case class TextPatch(content: String) extends Patch

final case class ReplacePatch(replacement: VNode) extends Patch

case object EmptyPatch extends Patch
