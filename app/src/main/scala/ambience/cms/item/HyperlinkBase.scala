/*
 * Defines a hyperlink item, which may contain child items. buildNoStyle splits the configured CSS
 * classes so that fa- classes go to the link label and the rest to the link element. build then
 * adds the inline styles from hyperlinkCSS, which cssMapList also reuses.
 */
package ambience.cms.item

import ambience.cms.item.CSSUtil._
import ambience.cms.item.VDOMUtil.{I18nCssClass, buildLinkWithLabel}
import ambience.cms.item.defaults.Hyperlink
import ambience.cms.{BaseLayoutContext, JsonUtils, Lenses, PageItem}
import com.alvator.json.JsonLens
import com.alvator.vdom.mutable.VElement
import io.circe.Json

trait HyperlinkBase extends ItemBase {

  override val itemType: String  = "hyperlink"
  override val typeLabel: String = "Hyperlink"
  override val icon: String      = "hyperlink.png"

  override val canBeParent: Boolean = true

  override val defaultProperties: Json = JsonUtils.defaultProps(itemType, Hyperlink.defaultFields: _*)

  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem): VElement = {
    // For "fa-home big" this gives fas = List("fa-home") and remainder = List("big"). An empty
    // class string splits to List(""), so remainder then holds one empty string.
    val cs: String                     = Lenses.CSSClass.getOption(pi.json).getOrElse("").trim
    // Font Awesome classes go to the link label, the rest to the element itself
    val (fas, remainder): (List[String], List[String]) = cs.split(" ").toList.map(_.trim).partition(_.startsWith("fa-"))
    val hl                             = buildLinkWithLabel(cxt, pi.json, JsonLens.root, fas)
    withBaseSettings(hl, pi, remainder).addClass("elx-cms-link").addClass(I18nCssClass)
  }

  def build(cxt: BaseLayoutContext, pi: PageItem): VElement = buildNoStyle(cxt, pi).css(hyperlinkCSS(pi.json))

  def hyperlinkCSS(json: Json): Map[String, String] = setCss(json)

  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, hyperlinkCSS(pi.json)) :: Nil
}
