/*
 * Renders a row item as the caller's element with class elx-cms-row plus an inner
 * elx-cms-row-container div. build calls buildNoStyle, then styles the outer element with box and
 * height CSS and the inner one with flex alignment. cssMapList returns the same two maps, with the
 * container addressed as a direct child of the item.
 */
package ambience.cms.item

import ambience.cms.item.ItemBase.VELementHolder2
import ambience.cms.item.VDOMUtil.VE
import ambience.cms.item.defaults.*
import ambience.cms.{Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.JsonUtils.*

trait RowBase extends ItemBase {
  val itemType    = "row"
  val typeLabel   = "Row"
  val icon        = "row.png"
  def canBeParent: Boolean = true

  val defaultProperties: Json = defaultProps(
    itemType,
    MinHeightStr(),
    MaxHeightStr(),
    "justifyContent" -> Json.fromString("flex-start"),
    "alignItems" -> Json.fromString("stretch"),
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson
  )

  def buildNoStyle(pi: PageItem, parent: VElement): VELementHolder2 = {
    // The caller's element is reused as the row rather than wrapped, so row styles land on it.
    val div = withBaseSettings(parent.addClass("elx-cms-row"), pi)
    val c   = VE.div("elx-cms-row-container").appendTo(div)
    VELementHolder2(div, c)
  }

  def build(pi: PageItem, parent: VElement): VELementHolder2 = {
    val h = buildNoStyle(pi, parent)
    h.parent.css(rowCSS(pi.json))
    h.body.css(containerCSS(pi.json))
    h
  }

  def rowCSS(json:Json): Map[String, String] = {
    val minH      = Lenses.MinHeightString.getOption(json).getOrElse("").trim
    val maxH      = Lenses.MaxHeightString.getOption(json).getOrElse("").trim
    // A missing or blank height becomes a CSS keyword: "  " gives min-height auto, while "200px "
    // gives "200px".
    val minHeight = if (minH.trim.isEmpty) "auto" else minH.trim
    val maxHeight = if (maxH.trim.isEmpty) "none" else maxH.trim
    // The height entries are added last, so they replace any min-height or max-height from setCss.
    CSSUtil.setCss(json) ++ Map("min-height" -> minHeight, "max-height" -> maxHeight)
  }

  def containerCSS(json:Json): Map[String, String] = {

    // These fallbacks match the defaults in defaultProperties.
    val jc = Lenses.FlexJustifyContent.getOption(json).getOrElse("flex-start")
    val fa = Lenses.FlexAlignItems.getOption(json).getOrElse("stretch")

    Map("justify-content" -> jc, "align-items" -> fa)
  }

  override def cssMapList(pi: PageItem): List[CSSMap] =
    // The child combinator limits the second rule to the container directly under this item.
    List(CSSMap(pi.id,rowCSS(pi.json)), CSSMap(s"${pi.id} > .elx-cms-row-container",containerCSS(pi.json)))

}
