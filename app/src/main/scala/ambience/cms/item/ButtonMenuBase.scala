/*
 * Renders a button menu container that may hold child items, by adding menu classes to the parent
 * element. The stored direction, default "horizontal", is inserted into that class list. build
 * adds the inline CSS that cssMapList also reports. wrap puts each child in a list item.
 */
package ambience.cms.item

import ambience.cms.JsonUtils.{defaultProps, WidthStr}
import ambience.cms.Lenses.Direction
import ambience.cms.PageItem
import ambience.cms.item.defaults._
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import io.circe.Json.fromString

trait ButtonMenuBase extends ItemBase {
  val itemType          = "button-menu"
  val typeLabel: String = "Button Menu"
  val icon: String      = "button-menu.png"
  val canBeParent       = true

  val defaultProperties: Json =
    defaultProps(itemType, "direction" -> fromString("horizontal"),
      Color.FG, Color.BG,  Border.defaultJson,  Padding.defaultJson, Margin.defaultJson, WidthStr())

  def buildNoStyle(pi: PageItem, parent: VElement): VElement = {
    val direction = Direction.getOption(pi.json).getOrElse("horizontal")
    // The direction value is inserted into the class string as it stands, so any stored text
    // becomes part of the element's classes.
    withBaseSettings(parent.addClass(s"elx-cms-button-menu $direction dropdown elx-cms-header-panel"), pi)
  }

  def build(pi: PageItem, parent: VElement): VElement = {
    val el = buildNoStyle(pi, parent)
    el.css(buttonMenuCSS(pi.json))
  }

  /**
   * Elements that are already li are returned unchanged, so wrapping the same element twice does
   * not nest list items.
   */
  def wrap(el: VElement): VElement = if (el.tag != "li")
    VDOMUtil.VE.li("elx-cms-button-menu-item").append(el)
    else el

  def buttonMenuCSS(json: Json): Map[String, String] = CSSUtil.setCss(json)
  
  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, buttonMenuCSS(pi.json)) :: Nil
}
