/*
 * Builds a button as a link with a label, whose icon classes come from the item's CSS class
 * setting. build applies the same style map inline that cssMapList exposes by item id, so both
 * style paths agree. Default properties combine colour, border, spacing and width defaults with
 * the button's own fields.
 */
package ambience.cms.item

import ambience.cms.JsonUtils.{WidthStr, defaultProps}
import ambience.cms.Lenses.{CSSClass, WidthString}
import ambience.cms.{BaseLayoutContext, PageItem}
import ambience.cms.item.defaults._
import com.alvator.json.JsonLens
import com.alvator.vdom.mutable.VElement
import defaults.Button.defaultFields
import io.circe.Json

import scala.collection.immutable.Map

trait ButtonBase extends ItemBase {
  val itemType          = "button"
  val typeLabel: String = "Button"
  val icon: String      = "button.png"
  val canBeParent       = false

  val defaultProperties: Json =
    defaultProps(
      itemType,
      Color.FG   :: Color.BG :: Border.defaultJson ::
      Padding.defaultJson    :: Margin.defaultJson :: WidthStr() :: defaultFields: _*
    )

  def buildNoStyle(cxt: BaseLayoutContext, pi: PageItem): VElement = {
    val cs = CSSClass.getOption(pi.json).getOrElse("").trim
    // Classes starting with "fa-" go to the link builder as icons, and the rest go to the base
    // settings. For example " fa-home big " gives List("fa-home") and List("big"). An empty
    // setting leaves remainder as List("").
    val (fas, remainder) = cs.split(" ").toList.map(_.trim).partition(_.startsWith("fa-"))
    val a = VDOMUtil.buildLinkWithLabel(cxt, pi.json, JsonLens.root, fas)
    withBaseSettings(a, pi, remainder).addClass("elx-cms-button").addClass(VDOMUtil.I18nCssClass)
  }

  def build(cxt: BaseLayoutContext, pi: PageItem): VElement = {
    val a = buildNoStyle(cxt, pi)
    a.css(buttonCSS(pi.json))
  }

  /**
   * The width entry is appended after setCss, so it replaces any width setCss produced. It becomes
   * "auto" when none is stored.
   */
  def buttonCSS(json: Json): Map[String, String] = CSSUtil.setCss(json) ++
    Map("width" -> WidthString.getOption(json).getOrElse("auto"))

  override def cssMapList(pi: PageItem): List[CSSMap] = CSSMap(pi.id, buttonCSS(pi.json)) :: Nil
}
