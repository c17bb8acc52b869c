/*
 * Defines the responsive button menu item, a parent item whose defaults carry colors, border,
 * padding, margin and width. It decorates a caller-supplied parent element and styles it with CSS
 * derived from the item's JSON.
 */
package ambience.cms.item

import ambience.cms.PageItem
import ambience.cms.JsonUtils._
import com.alvator.vdom.mutable._
import io.circe.Json
import defaults._

import VDOMUtil.VE
import CSSUtil._

trait RButtonMenuBase extends ItemBase {
  val itemType = "rbutton-menu"
  val typeLabel = "Responsive Button Menu"
  val icon = "rbutton-menu.png"

  val canBeParent: Boolean = true

  val defaultProperties: Json = defaultProps(
    itemType,
    Color.FG,
    Color.BG,
    Border.defaultJson,
    Padding.defaultJson,
    Margin.defaultJson,
    WidthStr()
  )

  def buildNoStyle(pi: PageItem, parent: VElement): VElement = {
    withBaseSettings(parent.addClass("elx-cms-rbutton-menu"), pi)
  }

  /**
   * The map from rbuttonMenuCSS is applied inline here and also reported by cssMapList under the
   * item's id.
   */
  def build(pi: PageItem, parent: VElement): VElement = buildNoStyle(pi, parent).css(rbuttonMenuCSS(pi.json))

  def buildBarMenuIconButton(): VElement = {
    val a = VE.a("", None, None).addClass("rmenu-bars elx-cms-button")
    VE.i("fa fa-bars").appendTo(a)
    a
  }

  def rbuttonMenuCSS(json: Json): Map[String, String] = setCss(json)

  override def cssMapList(pi: PageItem): List[CSSMap] = {
    CSSMap(pi.id, rbuttonMenuCSS(pi.json)) :: Nil
  }
}
