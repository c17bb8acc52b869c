/*
 * Checks that a virtual DOM tree survives a JSON round trip, and that turning an immutable element
 * into a mutable one splits its class and style attributes.
 */
package com.alvator.vdom

import com.alvator.vdom.Event._
import com.alvator.vdom.json.{JsonToVNode, VNodeToJson}
import com.alvator.vdom.mutable.{Div, Mutator, Span}

class VNodeJsonTest extends munit.FunSuite {

  test("a built tree goes to JSON and back with its key, classes, styles, children and event wiring") {
    val tree = Div("k1", "box").css("width", "10px").attr("title", "t")
    Span("label").text("hi").appendTo(tree)
    tree.click(_ => ())
    val node = tree.toVNode

    var clicks = 0
    val callback = new JsonToVNode.Callback {
      def click(ev: ClickEvent): Unit = clicks += 1
      def input(ev: InputEvent): Unit = ()
      def change(ev: ChangeEvent): Unit = ()
      def mouseDown(ev: MouseDownEvent): Unit = ()
      def focus(ev: FocusEvent): Unit = ()
    }
    val back = JsonToVNode(VNodeToJson(node), callback).asInstanceOf[VElement]

    // Handlers are functions rebuilt through the callback on decoding, so the trees are compared
    // without events. The event types are then checked, and the click handler is invoked once.
    assertEquals(back.copy(events = Nil), node.asInstanceOf[VElement].copy(events = Nil))
    assertEquals(back.events.map(_.eventType), Seq(EventType.Click))
    back.events.collect { case ClickEventHandler(fn) => fn(ClickEvent()) }
    assertEquals(clicks, 1)
  }

  test("mutating an immutable element splits class and style attributes into classes and css entries") {
    val parsed = VElement("p", attributes = Map(AttrKey("class") -> "b a", AttrKey("style") -> "color: red; margin:0;", AttrKey("id") -> "x"))
    val node = Mutator.mutate(parsed).toVNode.asInstanceOf[VElement]
    // The classes "b a" come back sorted as "a b", and the style text splits into css entries in
    // their written order, without the surrounding spaces.
    assertEquals(node.attributes, Map(AttrKey("class") -> "a b", AttrKey("id") -> "x"))
    assertEquals(node.css.toList, List("color" -> "red", "margin" -> "0"))
  }
}
