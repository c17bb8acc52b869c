/*
 * Applies a tree of immutable patches (the com.alvator.vdom Patch types) to a mutable node tree in
 * place. apply matches on the patch type. A PathPatch uses find to walk down to a descendant and
 * recurses with the accumulated path. An AndThenPatch applies both halves to the same target. The
 * other patch types edit the target's children, attributes or styles, or swap the target out
 * through its parent. New nodes come from render, which calls Mutator.mutate. TextPatch and
 * ReplacePatch treat masterPath's head as the target's index within its parent, which is what a
 * PathPatch leaves there.
 */
package com.alvator.vdom.mutable

object VPatcher {
  import com.alvator.vdom.{AndThenPatch, EmptyPatch, InsertPatch, KeyValuePatch, OrderChildrenPatch, Patch, PathPatch, RemovePatch, ReplacePatch, StylePatch, TextPatch}

  /**
   * Follows path one child index at a time, so an empty path returns target itself and [1,0]
   * returns child 0 of child 1. An index outside 0 until childCount is printed before child() is
   * still called with it.
   */
  def find(target: VNode, path: List[Int]): Option[VNode] = {
    if (path.isEmpty) {
      Some(target)
    } else {
      val head = path.head
      val tail = path.tail
      if (head < 0 || head >= target.childCount) {
        println(s"Target has no child $head in path $path")
        println(s"Target is: $target")
      }
      find(target.child(head), tail)
    }
  }

  /**
   * Writes vn into slot idx and then, unless it is an EmptyNode, points vn back at parent so a
   * later RemovePatch or TextPatch can reach it.
   */
  def setChild(parent: VElement, idx: Int, vn: VNode): Unit = {
    parent.setChild(idx, vn)
    // An EmptyNode takes no parent.
    if (!vn.isInstanceOf[EmptyNode]) vn.parent(parent)
  }

  def apply(root: VNode, target: VNode, patch: Patch, masterPath: List[Int] = Nil): Unit = {
    patch match {
      case PathPatch(p, path) =>
        // Any Exception raised while finding the node or applying the nested patch is caught and
        // printed, including the RuntimeExceptions thrown below.
        try {
          val pathList : List[Int] = path.toList
          val n : Option[VNode] = find(target, pathList)
          n match {
            case Some(v) =>
              // The inner path is prepended reversed, so masterPath holds the innermost indices
              // first. Example: outer path [1] and inner path [2,0] give [0,2,1].
              apply(root, v, p, pathList.reverse ::: masterPath)

            case None =>
              println(s"Can't find target ${target} path ${path} in master $masterPath")
          }
        } catch {
          case ex: Exception =>
            println(s"apply PathPatch with path=$path in masterPath $masterPath")
            println(s"failed with $ex at ${com.alvator.vdom.VElement.toShortString(target.toVNode, masterPath)}")
        }

      case OrderChildrenPatch(o) =>
        require(target != null)
        // drop the removed children first, then move the rest into place from a snapshot
        val childrenToRemove = o.removes.map { idx =>
          target.child(idx)
        }

        childrenToRemove.foreach { c =>
          target.removeChild(c)
        }

        // The snapshot is taken after the removals, so move indices refer to post-removal
        // positions. It is also taken before any move, so overwriting a slot does not change what
        // a later move reads: moves (0,1),(1,0) swap children A and B.
        val copyOfCurrent = (0 until target.childCount).map { idx =>
          target.child(idx).toVNode
        }

        o.moves.foreach { case (from, to) =>
          setChild(target.asInstanceOf[VElement], to, Mutator.mutate(copyOfCurrent(from)))
        }

      case AndThenPatch(left, right) =>
        apply(root, target, left, masterPath)
        apply(root, target, right, masterPath)

      case KeyValuePatch(keyValues) =>
        require(target != null)
        val ele = target.asInstanceOf[VElement]
        // Keys named "elx-slide" are split off and are not applied; every other key is set as an
        // attribute in order.
        val (slide, others) = keyValues.partition(_.key.name == "elx-slide")

        others.foreach { a => ele.attr(a.key.name, a.value) }

      case StylePatch(keyValues) =>
        require(target != null)
        val ele = target.asInstanceOf[VElement]
        // A Some value sets the CSS property, while None removes it.
        keyValues.foreach { a =>
          a.value match {
            case Some(v) => ele.css(a.key, v)
            case None => ele.removeCss(a.key)
          }
        }

      case RemovePatch =>
        require(target != null)
        // The target is detached from its parent; a target with no parent is left as is.
        target.parent.foreach {
          case p =>
            p.removeChild(target)
        }

      case InsertPatch(node, pos) =>
        require(target != null)

        val ele = target.asInstanceOf[VElement]
        val newNode = render(node)
        // An index equal to the child count, or no index, appends. Any other index inserts there:
        // with 3 children, Some(3) appends and Some(1) inserts at 1.
        pos match {
          case Some(idx) if (idx == ele.childCount) => ele.append(newNode)
          case Some(idx) => ele.insertAt(idx, newNode)
          case None => ele.append(newNode)
        }

      case TextPatch(content) =>
        require(target != null)

        // The target is not edited; a fresh text node holding content replaces it in the parent's
        // slot at masterPath's head.
        val txt = new VText()
        txt.append(content)

        target.parent match {
          case Some(parent) =>
            masterPath.headOption match {
              case Some(head) =>
                setChild(parent, head, txt)

              case None => throw new RuntimeException("Master path has no head")
            }
          case None => throw new RuntimeException("Target has no parent")
        }

      case ReplacePatch(replacement) =>
        require(target != null)

        target.parent match {
          case Some(parent) =>
            val newNode = render(replacement)
            // Like TextPatch, this uses the first element of masterPath, the innermost index.
            masterPath.headOption match {
              case Some(head) =>
                setChild(parent, head, newNode)
              case None => throw new RuntimeException("Master path is empty")
            }
          case None => throw new RuntimeException("Target has no parent")
        }

      // Nothing to apply.
      case EmptyPatch =>
    }
  }

  /**
   * Converts an immutable node into a new mutable one.
   */
  def render(vnode: com.alvator.vdom.VNode): VNode = Mutator.mutate(vnode)
}
