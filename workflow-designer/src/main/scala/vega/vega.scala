package vega

import scala.scalajs.js
import scala.scalajs.js.annotation.JSGlobal

/**
 * Facade for the global vega object that the page loads.
 */
@js.native
@JSGlobal
object vega extends js.Object {

  /**
   * Used as the View's expr option, so parsed expressions are interpreted.
   */
  def expressionInterpreter: js.Any = js.native

  def parse(spec: js.Any): js.Any = js.native

  /**
   * Overload used by ElxVega with a null config and ast = true.
   */
  def parse(spec: js.Any, config: js.Any, option: js.Any): js.Any = js.native

  @js.native
  class View(spec: js.Any, options: ViewOptions) extends js.Object {

    /**
      * Evaluates the dataflow graph and resolves to this view when done.
      */
    def runAsync(): js.Promise[View] = js.native

    /**
      * Converts the visualization to a URL containing a base64-encoded image of
      * the specified format.
      */
    def toImageURL(format: String): js.Promise[String] = js.native

  }

}
