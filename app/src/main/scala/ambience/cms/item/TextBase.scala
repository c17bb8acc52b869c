/*
 * Defines a text item with no children, built by buildText with the i18n class added. The CSS
 * class string is split so fa- classes go to buildText and the rest go to withBaseSettings. build
 * then applies inline colour and font CSS, which is the same map cssMapList returns.
 */
package ambience.cms.item

import com.alvator.vdom.mutable.VElement
import io.circe.Json
import ambience.cms.item.VDOMUtil.{I18nCssClass, buildText}
import ambience.cms.item.defaults._
import ambience.cms.PageItem
import ambience.cms.Lenses._
import ambience.cms.JsonUtils.{defaultProps, EmptyText}

trait TextBase extends ItemBase {

  val itemType = "text"
  val typeLabel = "Text"
  val icon = "text.png"
  val canBeParent = false

  val defaultProperties =
    defaultProps(itemType, EmptyText, Font.defaultFieldValue, Color.FG, Color.BG)

//===================================================

  def build (pi:PageItem):VElement = buildNoStyle(pi).css(textCSS(pi.json))

  def buildNoStyle (pi:PageItem):VElement = {
    // "fa-" classes go to the icon, the rest to the element itself
    val cs = CSSClass.getOption(pi.json).getOrElse("").trim
    // Splitting on single spaces keeps empty pieces. For example, "fa-star  big" gives fas =
    // List("fa-star") and remainder = List("", "big"), and a missing class gives remainder =
    // List("").
    val (fas, remainder) = cs.split(" ").toList.map(c => c.trim).partition(c => c.startsWith("fa-"))
    // A missing text property becomes the empty string.
    val txt = Text.getOption(pi.json).getOrElse("")
    val span = buildText(txt, "elx-cms-text", fas)
    span.addClass(I18nCssClass)

    withBaseSettings(span, pi, remainder)
  }

  def textCSS (json:Json):Map[String,String] = CSSUtil.setCss(json) ++ CSSUtil.setFont2(json)

  override def cssMapList (pi:PageItem):List[CSSMap] = CSSMap(pi.id, textCSS(pi.json))::Nil
}
