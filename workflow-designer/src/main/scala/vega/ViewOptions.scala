/*
 * Typed view of the Vega View constructor's options; the companion builds one as a plain JS
 * literal, always setting expr to Vega's expression interpreter.
 */
package vega

import scala.scalajs.js

/**
  * The Javascript options object used for View constructor.
  */
@js.native
trait ViewOptions extends js.Object {
  def expr: js.Object = js.native

  def renderer: String = js.native

  def container: String = js.native

  def hover: Boolean = js.native
}

object ViewOptions {
  def apply(renderer: String, container: String, hover: Boolean): ViewOptions =
    js.Dynamic.literal(
      expr = vega.expressionInterpreter,
      renderer = renderer,
      container = container,
      hover = hover
    ).asInstanceOf[ViewOptions]
}
