/*
 * Defines a tab panel item that can hold children and styles the element its caller passes in
 * rather than creating one. build adds the tab-panel class and base settings, then applies inline
 * CSS from the item JSON. cssMapList returns that same tabpanelCSS map keyed by item id.
 */
package ambience.cms.item

import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.PageItem
import ambience.cms.item.defaults._
import ambience.cms.JsonUtils.defaultProps

trait TabPanelBase extends ItemBase {

  val itemType = "tab-panel"
  val typeLabel = "Tab Panel"
  val icon = "tab.png"
  val canBeParent = true

  /**
   * Defaults are a "Tab" label, foreground and background colours, and border, padding and margin
   * settings.
   */
  val defaultProperties = defaultProps (
    itemType,
    "label" -> Json.fromString("Tab"),
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson
  )

//===================================================

  def build (pi:PageItem, parent:VElement):VElement = {
    buildNoStyle(pi, parent).css(tabpanelCSS(pi.json))
  }

  def buildNoStyle (pi:PageItem, parent:VElement):VElement = withBaseSettings(parent.addClass("elx-cms-tab-panel"), pi)

  def tabpanelCSS (json:Json):Map[String,String] = CSSUtil.setCss(json)

  override def cssMapList (pi:PageItem):List[CSSMap] = CSSMap(pi.id, tabpanelCSS(pi.json))::Nil
}
