/*
 * Turns a virtual DOM tree into compact circe JSON, with node kinds and event types written as
 * small integer codes. apply matches on the node kind and reaches child elements by recursion
 * through buildChildren. buildAttrs, buildStyles and buildEventTypes return None for empty input,
 * so apply can leave those keys out.
 */
package com.alvator.vdom.json

import com.alvator.vdom._

import io.circe.Json

object VNodeToJson {

  import Event._

  /**
   * Each Int code has a prebuilt Json value below, so encoding reuses it rather than building a
   * new one per node.
   */
  val EmptyId   = 0
  val ElementId = 1
  val TextId    = 2

  val Empty   = Json.fromInt(EmptyId)
  val Element = Json.fromInt(ElementId)
  val Text    = Json.fromInt(TextId)

  /**
   * These codes fill the "es" array of an element.
   */
  val ClickId     = 6
  val InputId     = 7
  val ChangeId    = 8
  val MouseDownId = 9
  val FocusId     = 10

  val Click     = Json.fromInt(ClickId)
  val Input     = Json.fromInt(InputId)
  val Change    = Json.fromInt(ChangeId)
  val MouseDown = Json.fromInt(MouseDownId)
  val Focus     = Json.fromInt(FocusId)

  // Encodes a node as compact JSON: "v" is the node kind, optional parts are left out when absent or empty
  def apply(node: VNode): Json =
    node match {
      case EmptyNode()             => Json.obj("v" -> Empty)
      case VText(text)             => Json.obj("v" -> Text, "t" -> Json.fromString(text))
      case VElement(tag, key, attributes, css, children, namespace, events) =>
        val parts = List(
          Some("v" -> Element),
          Some("t" -> Json.fromString(tag)),
          key.map(k => "k" -> Json.fromString(k.value)),
          buildAttrs(attributes).map(as => "as" -> as),
          buildStyles(css).map(ss => "ss" -> ss),
          buildChildren(children).map(cs => "cs" -> cs),
          namespace.map(ns => "ns" -> Json.fromString(ns)),
          buildEventTypes(events).map(es => "es" -> es)
        )

        Json.fromFields(parts.flatten)
      // Any other VNode kind encodes as JSON null.
      case _ => Json.Null
    }

  def buildAttrs(attrs: Map[AttrKey, String]): Option[Json] =
    if (attrs.isEmpty) None
    else {
      val vals = attrs.map { pair =>
        // A namespaced attribute gets an extra "ns" field, and the array follows the map's
        // iteration order.
        pair._1.namespace match {
          case Some(ns) =>
            Json.obj("n" -> Json.fromString(pair._1.name), "ns" -> Json.fromString(ns), "v" -> Json.fromString(pair._2))
          case None => Json.obj("n" -> Json.fromString(pair._1.name), "v" -> Json.fromString(pair._2))
        }
      }
      Some(Json.fromValues(vals))
    }

  def buildStyles(css: Map[String, String]): Option[Json] =
    if (css.isEmpty) None
    else {
      val vals = css.map(pair => Json.obj("n" -> Json.fromString(pair._1), "v" -> Json.fromString(pair._2)))
      Some(Json.fromValues(vals))
    }

  def buildChildren(nodes: IndexedSeq[VNode]): Option[Json] =
    // Recursion depth equals the tree depth.
    if (nodes.isEmpty) None else Some(Json.fromValues(nodes.map(apply)))

  def buildEventTypes(events: Seq[EventHandler]): Option[Json] =
    if (events.isEmpty) None
    else
      Some(
        Json.fromValues(events.map { ev =>
          // Only the handler's type code is written, in the order of the events sequence, and the
          // handler itself is not encoded.
          ev.eventType match {
            case EventType.Click     => VNodeToJson.Click
            case EventType.Input     => VNodeToJson.Input
            case EventType.Change    => VNodeToJson.Change
            case EventType.MouseDown => VNodeToJson.MouseDown
            case EventType.Focus     => VNodeToJson.Focus
          }
        })
      )
}
