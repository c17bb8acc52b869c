/*
 * Builds a vertical spacer item, a classed div whose height comes from the item's height setting.
 */
package ambience.cms.item

import scala.concurrent.ExecutionContext.Implicits.global

import com.alvator.vdom.mutable.VElement
import io.circe.Json

import ambience.cms.item.CSSUtil._
import ambience.cms.Lenses.HeightString
import ambience.cms.PageItem
import ambience.cms.JsonUtils._

trait VSpacerBase extends ItemBase {
  val itemType    = "v-spacer"
  val typeLabel   = "VSpacer"
  val icon        = "vspacer.png"
  def canBeParent = false

  val defaultProperties = defaultProps(itemType, HeightStr("1rem"))

  def buildNoStyle(pi: PageItem, parent: VElement): VElement = withBaseSettings(parent.addClass("elx-cms-vspacer"), pi)
  def build       (pi: PageItem, parent: VElement): VElement = buildNoStyle(pi, parent)
    .css(vspacerCSS(pi.json))

  def vspacerCSS(json: Json): Map[String, String] = {
    val height =  {
      val h = HeightString.getOption   (json).getOrElse("").trim
      // A missing or blank height falls back to "1rem", the same as the default property.
      if (h.trim.isEmpty) "1rem" else h.trim
    }
    // Setting min, max and height to one value fixes the spacer at exactly that height.
    val map = Map(
      "min-height" -> height,
      "max-height" -> height,
      "height"     -> height
    )
    // These height entries override any same keys from setCss.
    setCss(json) ++ map
  }

  override def cssMapList(pi: PageItem): List[CSSMap] = {
     CSSMap(pi.id, vspacerCSS (pi.json)) :: Nil
  }
}
