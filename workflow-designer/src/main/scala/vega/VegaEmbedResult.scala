package vega

import scala.scalajs.js

/**
  * The result of vega embed call
  */
@js.native
trait VegaEmbedResult extends js.Object {
  /**
   * The view the embed call created, usable for runAsync or toImageURL.
   */
  val view: vega.View = js.native
}
