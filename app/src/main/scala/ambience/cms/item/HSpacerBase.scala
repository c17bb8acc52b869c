/*
 * Defines a horizontal spacer item that cannot hold children. build adds the spacer class and base
 * settings to the given parent, then applies hspacerCSS inline. cssMapList reuses the same map so
 * that stylesheet and inline styles match.
 */
package ambience.cms.item

import ambience.cms.item.CSSUtil._
import ambience.cms.{JsonUtils, Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json

trait HSpacerBase extends ItemBase {
  override val itemType: String = "h-spacer"
  override val typeLabel: String = "HSpacer"
  override val icon: String      = "hspacer.png"

  override def canBeParent: Boolean = false

  override val defaultProperties: Json = JsonUtils.defaultProps(itemType, JsonUtils.WidthStr("1rem"))

  def buildNoStyle(pi: PageItem, parent: VElement): VElement =
    withBaseSettings(parent.addClass("elx-cms-hspacer"), pi)

  def build(pi: PageItem, parent: VElement): VElement =
    buildNoStyle(pi, parent).css(hspacerCSS(pi.json))

  def hspacerCSS(json: Json): Map[String, String] = {
    val w = Lenses.WidthString.getOption(json).getOrElse("").trim
    // A missing or blank width falls back to 1rem: "  " gives 1rem, while " 2em " gives 2em.
    val width: String = if (w.trim.isEmpty) "1rem" else w.trim
    // These keys come after setCss in ++, so they replace any width entries it produced. Pinning
    // min, max and width to one value keeps the spacer from growing or shrinking.
    setCss(json) ++ Map(
      "min-width" -> width,
      "max-width" -> width,
      "width"     -> width
    )
  }
  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, hspacerCSS(pi.json)) :: Nil
}
