/*
 * Builds an element in place: each setter changes this instance and returns it so calls chain, and
 * append records the parent on each child so the insert helpers can find siblings later. toVNode
 * then copies the tree depth-first into immutable com.alvator.vdom nodes, turning the class set
 * into one attribute and reversing the event list.
 */
package com.alvator.vdom.mutable

import com.alvator.vdom.{AttrKey, VKey}
import com.alvator.vdom.Event.*

import scala.collection.immutable.ListMap
import scala.collection.mutable.ArrayBuffer

object VElement:
  def apply(tag: String, key: VKey, cls: String): VElement = 
    new VElement(tag, Some(key)).addClass(cls)

  def apply(tag: String, key: Option[VKey]): VElement = 
    new VElement(tag, key)

  def apply(tag: String, cls: String): VElement = 
    new VElement(tag, None).addClass(cls)

  def apply(tag: String): VElement = 
    new VElement(tag)

class VElement private (val tag: String, val key: Option[VKey] = None) extends VNode:
  private var _parent: Option[VElement] = None
  private var classes: Set[String] = Set.empty
  /**
   * ListMap keeps css declarations in insertion order.
   */
  private var css: ListMap[String,String] = ListMap.empty
  private var attributes = Map.empty[AttrKey,String]
  private val children = new ArrayBuffer[VNode]
  private var events: List[EventHandler] = Nil

  def parent(p: VElement): Unit = 
    _parent = Some(p)

  def parent: Option[VElement] =
    _parent

  /**
   * Classes come first in the sequence, so an explicit "class" entry set through attr wins in
   * toMap. For example, classes {"b","a"} become "a b". Events are stored newest first, so
   * reversing them restores registration order.
   */
  def toVNode: com.alvator.vdom.VNode =
    val optClasses = 
      if classes.nonEmpty then {
        val key = AttrKey("class")
        Seq(key -> classes.toList.sorted.mkString(" "))
      }
      else {
        Seq.empty
      }

    val kvAttrs = attributes.toSeq

    val attrs = optClasses ++ kvAttrs

    com.alvator.vdom.VElement(
      tag, 
      key, 
      attrs.toMap, 
      css, 
      children.map(_.toVNode).toIndexedSeq, 
      None,
      events.reverse
    )

  def addClass(cls: String): VElement =
    classes = classes.incl(cls)
    this

  def removeClass(cls: String): VElement =
    classes = classes.excl(cls)
    this

  def hasClass(cls: String): Boolean =
    classes.contains(cls)

  def css(key: String, value: String): VElement =
    css = css + (key -> value)
    this

  def removeCss(key: String): VElement = 
    css = this.css - key
    this

  def css(map: Map[String,String]): VElement =
    css = css ++ map
    this

  def set(fn: VElement => Unit): VElement =
    fn(this)
    this

  def attr(key: AttrKey): Option[String] =
    attributes.get(key)

  def attr(key: String, value: String): VElement =
    attributes = attributes + (AttrKey(key) -> value)
    this

  def attr(key: String, value: Option[String]): VElement =
    value match
      case Some(a) => attributes = attributes + (AttrKey(key) -> a)
      case None    => attributes = attributes - AttrKey(key)
    this

  def append(child: VNode): VElement =
    child.parent(this)
    children.append(child)
    this

  def appendTo(ve: VElement): VElement =
    ve.append(this)
    this

  /**
   * If ve has no parent, nothing changes. If ve is not among its parent's children, indexOf gives
   * -1, which is clamped to 0, so this element lands first.
   */
  def insertBefore(ve: VNode): VElement =
    ve.parent.foreach { p =>
      val idx = math.max(0, p.children.indexOf(ve))
      p.insertAt(idx, this)
    }
    this

  /**
   * Works like insertBefore but uses index+1. A ve that is not found gives -1+1 = 0, so this
   * element also lands first.
   */
  def insertAfter(ve: VNode): VElement =
    ve.parent.foreach { p =>
      val idx = p.children.indexOf(ve) + 1
      p.insertAt(idx, this)
    }
    this

  def insertAt(idx: Int, ve: VNode): VElement =
    children.insert(idx, ve)
    ve.parent(this)
    this

  /**
   * Replaces every existing child with a single text node.
   */
  def text(s: String): VElement =
    val txt = VText(s)
    txt.parent(this)
    children.clear()
    children.append(txt)
    this

  def show(): VElement =
    css("display", "block")

  def hide(): VElement =
    css("display", "none")

  def click(fn: ClickEvent => Unit): VElement =
    addEvent(ClickEventHandler(fn))

  def input(fn: InputEvent => Unit): VElement =
    addEvent(InputEventHandler(fn))

  def change(fn: ChangeEvent => Unit): VElement =
    addEvent(ChangeEventHandler(fn))

  def mouseDown(fn: MouseDownEvent => Unit): VElement = 
    addEvent(MouseDownEventHandler(fn))

  def focus(fn: FocusEvent => Unit): VElement = 
    addEvent(FocusEventHandler(fn))

  /**
   * Prepends in constant time, and toVNode reverses the list.
   */
  def addEvent(ev: EventHandler): VElement =
    events = ev :: events
    this

  def childCount = 
    children.length

  def child(i: Int): VNode =
    // Indices outside 0 until childCount raise a RuntimeException that names the tag and key,
    // instead of the buffer's own index error.
    if (i < 0 || i >= children.length) throw new RuntimeException(s"child($i) VElement $tag $key has no child $i (len=" + children.length)
    children(i)

  def removeChild(c: VNode): Unit = 
    children -= c

  def setChild(i: Int, vn: VNode): Unit = 
    if (i < 0 || i >= children.length) throw new RuntimeException(s"setChild($i) VElement $tag $key has no child $i (len=" + children.length)
    children(i) = vn
