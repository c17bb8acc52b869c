/*
 * Mutable leaf node whose text builds up in a StringBuffer through append. toVNode turns the
 * current text into an immutable VText. Every child operation throws, because childCount is 0 and
 * a text node never has children.
 */
package com.alvator.vdom.mutable

class VText extends VNode {
  private var _parent: Option[VElement] = None
  val buffer: StringBuffer = new StringBuffer()

  def parent(p: VElement): Unit = _parent = Some(p)
  def parent: Option[VElement] = _parent

  def append(s: String): VText = { buffer.append(s); this }

  def toVNode: com.alvator.vdom.VNode = com.alvator.vdom.VText(buffer.toString)

  def childCount: Int = 0
  def child(i: Int): VNode = throw new UnsupportedOperationException(s"VText has no children (child($i))")

  def removeChild(c: VNode): Unit = throw new UnsupportedOperationException(s"VText has no children (removeChild($c))")

  def setChild(i: Int, vn: VNode): Unit = throw new UnsupportedOperationException(s"VText has no children (setChild($i,$vn))")
}

object VText {
  def apply(txt: String): VText = new VText().append(txt)
}
