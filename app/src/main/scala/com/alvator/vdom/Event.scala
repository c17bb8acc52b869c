package com.alvator.vdom

/**
 * The browser events a vdom element can listen to; a handler is carried on the element and only
 * its type travels in the JSON form.
 */
object Event {

  enum EventType {
    case Click, Input, Change, MouseDown, Focus
  }

  final case class ClickEvent()
  final case class InputEvent()
  final case class ChangeEvent()
  final case class MouseDownEvent()
  final case class FocusEvent()

  sealed trait EventHandler {
    def eventType: EventType
  }

  final case class ClickEventHandler(fn: ClickEvent => Unit) extends EventHandler {
    val eventType: EventType = EventType.Click
  }

  final case class InputEventHandler(fn: InputEvent => Unit) extends EventHandler {
    val eventType: EventType = EventType.Input
  }

  final case class ChangeEventHandler(fn: ChangeEvent => Unit) extends EventHandler {
    val eventType: EventType = EventType.Change
  }

  final case class MouseDownEventHandler(fn: MouseDownEvent => Unit) extends EventHandler {
    val eventType: EventType = EventType.MouseDown
  }

  final case class FocusEventHandler(fn: FocusEvent => Unit) extends EventHandler {
    val eventType: EventType = EventType.Focus
  }
}
