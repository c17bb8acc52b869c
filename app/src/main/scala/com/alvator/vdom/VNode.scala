package com.alvator.vdom

import com.alvator.vdom.Event.EventHandler

/**
 * An immutable virtual DOM node; the mutable builders in vdom.mutable turn into these with toVNode.
 */
trait VNode

object VNode {
  val empty: VNode = EmptyNode()
}

final case class VKey(value: String) extends AnyVal

final case class AttrKey(name: String, namespace: Option[String] = None)

final case class EmptyNode() extends VNode

final case class VText(text: String) extends VNode

final case class VElement(
  tag: String,
  key: Option[VKey] = None,
  attributes: Map[AttrKey, String] = Map.empty,
  css: Map[String, String] = Map.empty,
  children: IndexedSeq[VNode] = Vector.empty,
  namespace: Option[String] = None,
  events: Seq[EventHandler] = Nil
) extends VNode

object VElement {

  /**
   * One-line description of a node for log messages, e.g. `div#k.a.b (3 children) at [2,0]`.
   */
  def toShortString(node: VNode, path: List[Int]): String = {
    val desc = node match {
      case e: VElement =>
        val key = e.key.map(k => "#" + k.value).getOrElse("")
        val cls = e.attributes.get(AttrKey("class")).map(_.split(" ").filter(_.nonEmpty).map("." + _).mkString).getOrElse("")
        s"${e.tag}$key$cls (${e.children.length} children)"
      case VText(text) =>
        "text \"" + (if (text.length > 20) text.take(20) + "..." else text) + "\""
      case other =>
        other.toString
    }
    s"$desc at ${path.mkString("[", ",", "]")}"
  }
}
