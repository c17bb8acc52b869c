/*
 * Rebuilds a virtual DOM tree from compact JSON objects with short field names. apply reads the
 * numeric "v" field to pick an element, text or empty node. buildElement gathers the tag, key,
 * attributes, styles, namespace and events, and recurses through apply for the children. Malformed
 * parts fall back to defaults or are dropped, so parsing does not fail. Event codes become
 * handlers that forward to the one Callback passed down the whole tree.
 */
package com.alvator.vdom.json

import com.alvator.vdom._
import com.alvator.vdom.Event._
import io.circe._

object JsonToVNode {

  import VNodeToJson._

  trait Callback {
    def click(ev: ClickEvent): Unit
    def input(ev: InputEvent): Unit
    def change(ev: ChangeEvent): Unit
    def mouseDown(ev: MouseDownEvent): Unit
    def focus(ev: FocusEvent): Unit
  }

  /**
   * A non-object, a missing or non-integer "v", or an unrecognised code all yield EmptyNode; a
   * missing "v" is matched as EmptyId.
   */
  def apply(json: Json, callback: Callback): VNode =
    json.asObject match {
      case Some(obj) =>
        obj("v").flatMap(_.asNumber).flatMap(_.toInt).getOrElse(EmptyId) match {
          case ElementId => buildElement(obj, callback)
          case TextId => buildText(obj)
          case _ => EmptyNode()
        }
      case _ =>
        EmptyNode()
    }

  /**
   * A missing tag becomes "unknown", and a missing key, namespace or list becomes None or empty.
   */
  def buildElement(obj: JsonObject, callback: Callback): VNode = {
    val tag = obj("t").flatMap(_.asString).getOrElse("unknown")
    val optKey = obj("k").flatMap(_.asString).map(VKey.apply)
    val attrs = obj("as").flatMap(_.asArray).map(buildAttributes).getOrElse(Map.empty)
    val css = obj("ss").flatMap(_.asArray).map(buildStyles).getOrElse(Map.empty)
    val children = obj("cs").flatMap(_.asArray).map(buildChildren(callback)).getOrElse(Vector.empty)
    val optNs = obj("ns").flatMap(_.asString)
    val events = obj("es").flatMap(_.asArray).map(buildEvents(callback)).getOrElse(Vector.empty)
    VElement(tag, optKey, attrs, css, children, optNs, events)
  }

  def buildText(obj: JsonObject): VNode =
    VText(obj("t").flatMap(_.asString).getOrElse(""))

  def buildChildren(callback: Callback)(v: Vector[Json]): Vector[VNode] =
    v.map(apply(_, callback))

  /**
   * With duplicate attribute keys, the last entry wins, as toMap keeps later pairs.
   */
  def buildAttributes(v: Vector[Json]): Map[AttrKey, String] =
    v.flatMap(buildAttribute).toMap

  /**
   * Non-object entries and entries without string "n" and "v" are skipped; the optional "ns"
   * string sets the attribute's namespace.
   */
  def buildAttribute(json: Json): Option[(AttrKey, String)] =
    for {
      obj <- json.asObject
      n <- obj("n").flatMap(_.asString)
      v <- obj("v").flatMap(_.asString)
    } yield {
      AttrKey(n, obj("ns").flatMap(_.asString)) -> v
    }

  def buildStyles(v: Vector[Json]): Map[String, String] =
    v.flatMap(buildStyle).toMap

  def buildStyle(json: Json): Option[(String, String)] =
    for {
      obj <- json.asObject
      n <- obj("n").flatMap(_.asString)
      v <- obj("v").flatMap(_.asString)
    } yield {
      n -> v
    }

  def buildEvents(callback: Callback)(v: Vector[Json]): Vector[EventHandler] =
    v.flatMap(buildEvent(callback))

  /**
   * Each event is a bare integer code; unrecognised or non-integer codes give None, so buildEvents
   * drops them.
   */
  def buildEvent(callback: Callback)(json: Json): Option[EventHandler] =
    json.asNumber.flatMap(_.toInt) match {
      case Some(ClickId) => Some(ClickEventHandler(callback.click))
      case Some(InputId) => Some(InputEventHandler(callback.input))
      case Some(ChangeId) => Some(ChangeEventHandler(callback.change))
      case Some(MouseDownId) => Some(MouseDownEventHandler(callback.mouseDown))
      case Some(FocusId) => Some(FocusEventHandler(callback.focus))
      case _ => None
    }
}
