/*
 * Defines a text block item that can hold children and styles the caller's element in place with
 * the text-block class and base settings. Its CSS combines colours, font and a text-align value.
 * cssMapList keys that same map by item id.
 */
package ambience.cms.item

import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.{JsonUtils, PageItem}
import JsonUtils.defaultProps
import ambience.cms.item.defaults._
import ambience.cms.Lenses._

trait TextBlockBase extends ItemBase {

  val itemType = "text-block"
  val typeLabel = "Text Block"
  val icon = "text-block.png"
  val canBeParent = true

  val defaultProperties =
    defaultProps(itemType, "textAlign" -> Json.fromString("left"), Font.defaultFieldValue, Color.FG, Color.BG)

  def build (pi:PageItem, parent:VElement):VElement = {
    buildNoStyle(pi, parent).css(textblockCSS(pi.json))
  }

  def buildNoStyle (pi:PageItem, parent:VElement):VElement = withBaseSettings(parent.addClass("elx-cms-text-block"), pi)

  def textblockCSS (json:Json):Map[String,String] = {
    // Falls back to left when textAlign is absent, which matches the default property.
    val txtAlign = TextAlign.getOption(json).getOrElse("left")
    // text-align is appended last, so it replaces any text-align entry from the earlier maps.
    CSSUtil.setCss(json) ++ CSSUtil.setFont2(json) ++ Map("text-align" -> txtAlign)
  }

  override def cssMapList (pi:PageItem):List[CSSMap] = CSSMap(pi.id, textblockCSS(pi.json))::Nil
}
