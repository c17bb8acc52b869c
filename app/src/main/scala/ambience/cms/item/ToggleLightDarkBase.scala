/*
 * Builds a light/dark toggle item, a marked container holding two icon buttons. Their classes show
 * one in light mode and the other in dark mode, and the holder returns the container together with
 * both buttons.
 */
package ambience.cms.item

import scala.concurrent.ExecutionContext.Implicits.global
import com.alvator.vdom.mutable.VElement

import ambience.cms.PageItem
import ambience.cms.item.ItemBase.VELementHolder
import ambience.cms.item.VDOMUtil._
import ambience.cms.JsonUtils._

trait ToggleLightDarkBase extends ItemBase {

  val itemType    = "toggle-darklight"
  val typeLabel   = "Toggle Dark Light"
  val icon        = "toggle-darklight.png"
  def canBeParent = false

  val defaultProperties = defaultProps(itemType)

  def build(pi: PageItem, parent: VElement): VELementHolder = {
    val div = withBaseSettings(parent.addClass("elx-cms-toggle-lightdark"), pi)
    val b1 = buildButton("Toggle Light->Dark", "fa-sun-bright show-in-light-mode").appendTo(div)
    val b2 = buildButton("Toggle Dark->Light", "fa-moon show-in-dark-mode").appendTo(div)
    // The holder lists the light-mode button first and the dark-mode button second.
    VELementHolder(div, List(b1, b2))
  }

  def buildButton(title: String, cssClazz: String): VElement =
    VE.div(s"elx-button noselect fa-duotone $cssClazz")
      .attr("title", title)

}
