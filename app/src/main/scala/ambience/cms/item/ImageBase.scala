/*
 * Defines an image item with default size, resource options, baseline vertical alignment, tooltip,
 * colors, border, padding and margin. buildNoStyle creates the image element, or its empty
 * fallback, from the item's JSON and adds base settings and the i18n class. build then applies
 * imageCSS inline, and cssMapList publishes the same map keyed by item id.
 */
package ambience.cms.item

import ambience.cms.item.CSSUtil._
import ambience.cms.item.VDOMUtil.{I18nCssClass, buildImageOrEmpty2}
import ambience.cms.item.defaults.{Border, Color, Margin, Padding}
import ambience.cms.{BaseLayoutContext, JsonUtils, PageItem}
import com.alvator.vdom.mutable
import com.alvator.vdom.mutable.VElement
import io.circe.Json

trait ImageBase extends ItemBase {
  override val itemType: String   = "image"
  override val typeLabel: String  = "Image"
  override val icon: String       = "image.png"

  override val canBeParent: Boolean = false

  override val defaultProperties: Json =
    JsonUtils.defaultProps(itemType, JsonUtils.WidthStr(), JsonUtils.HeightStr(), JsonUtils.EmptyResourceOptions,
      "verticalAlign" -> Json.fromString("baseline"), "tooltip" -> JsonUtils.EmptyJsonString,
      Color.FG, Color.BG, Border.defaultJson, Padding.defaultJson, Margin.defaultJson)

  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem): VElement = {
    val el: mutable.VElement = buildImageOrEmpty2(cxt,pi.json, Map.empty)
    withBaseSettings(el, pi).addClass(I18nCssClass)
  }

  def build(cxt: BaseLayoutContext, pi: PageItem): VElement = {
    val el: VElement = buildNoStyle(cxt, pi)
    el.css(imageCSS(pi.json))
  }

  /**
   * Generic styles from setCss are merged with image-specific ones. On a duplicate key the
   * setImageCSS value wins, because ++ keeps the right-hand entry.
   */
  def imageCSS(json: Json): Map[String, String] = setCss(json) ++ setImageCSS(json)

  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, imageCSS(pi.json)) :: Nil
}
