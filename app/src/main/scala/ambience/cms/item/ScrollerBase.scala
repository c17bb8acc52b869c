/*
 * Renders a scroller item by adding the class elx-cms-scroller to the caller's element and styling
 * it with box CSS, height limits and overflow. build and cssMapList both use scrollerCSS, so
 * inline and stylesheet styles agree.
 */
package ambience.cms.item

import ambience.cms.item.defaults.*
import ambience.cms.{Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.JsonUtils.*

trait ScrollerBase extends ItemBase {
  val itemType    = "scroller"
  val typeLabel   = "Scroller"
  val icon        = "scroller.png"
  def canBeParent: Boolean = true

  val defaultProperties: Json = defaultProps(
    itemType,
    "overflow" -> Json.fromString("auto"),
    MinHeightStr(),
    MaxHeightStr(),
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson
  )

  def buildNoStyle(pi: PageItem, parent: VElement): VElement =
    withBaseSettings(parent.addClass("elx-cms-scroller"), pi)

  def build(pi: PageItem, parent: VElement): VElement =
    buildNoStyle(pi, parent).css(scrollerCSS(pi.json))

  def scrollerCSS(json:Json): Map[String, String] = {

    val minH      = Lenses.MinHeightString.getOption(json).getOrElse("").trim
    val maxH      = Lenses.MaxHeightString.getOption(json).getOrElse("").trim
    // A missing or blank height maps to "auto" or "none"; otherwise the trimmed value is kept.
    val minHeight = if (minH.trim.isEmpty) "auto" else minH.trim
    val maxHeight = if (maxH.trim.isEmpty) "none" else maxH.trim

    // No default is applied here: a missing overflow yields an overflow entry with an empty value.
    val overflow = Lenses.Overflow.getOption(json).getOrElse("")
    // The three entries on the right replace any matching keys that setCss produced.
    CSSUtil.setCss(json) ++ Map("min-height" -> minHeight, "max-height" -> maxHeight, "overflow" -> overflow)
  }

  override def cssMapList(pi: PageItem): List[CSSMap] =
    List(CSSMap(pi.id, scrollerCSS(pi.json)))

}
