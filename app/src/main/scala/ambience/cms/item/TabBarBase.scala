/*
 * Builds a tab bar: a root element with an optional anchor attribute, a header holding one tab
 * element per (id, label) pair, and an empty body. build calls buildNoStyle and then applies the
 * JSON-derived CSS to the root. The returned holder gives the root, header and body. cssMapList
 * emits the same CSS keyed by the item id.
 */
package ambience.cms.item

import com.alvator.vdom.mutable.VElement
import io.circe.Json

import ambience.cms._
import ambience.cms.item.defaults._
import VDOMUtil._
import JsonUtils._
import Lenses._

trait TabBarBase extends ItemBase {

  import ItemBase._

  override val itemType = "tab-bar"
  override val typeLabel = "Tab Bar"
  val icon = "tab-bar.png"
  override val canBeParent = true
  override val defaultProperties: Json =
    defaultProps(itemType,
      "anchorId" → EmptyJsonString,
      EmptyValue,
      Color.FG,
      Color.BG,
      Border.defaultJson,
      Padding.defaultJson,
      Margin.defaultJson
    )

  def buildNoStyle(pi: PageItem,
                   tabIdLabels: List[(String, String)],
                   parent: VElement): VELementHolder3 = {

    val div = withBaseSettings(parent.addClass("elx-cms-tabs"), pi)
    // A missing or blank anchorId adds no data-anchorid attribute.
    val aId = AnchorId.getOption(pi.json).getOrElse("").trim
    if (aId.nonEmpty) {
      div.attr("data-anchorid", aId)
    }
    val header = VE.div("elx-cms-tabs-header").appendTo(div)
    // Tabs follow the list's order. Each tab gets the id "<id>.label" and a data-id attribute, and
    // an empty list leaves the header empty.
    tabIdLabels.foreach { case (id, label) ⇒
      VE.div(s"elx-cms-tab $I18nCssClass").attr("id", s"$id.label").attr("data-id", id)
        .text(label)
        .appendTo(header)
    }
    val body = VE.div("elx-cms-tabs-body").appendTo(div)
    VELementHolder3(div, header, body)
  }

  def build(pi: PageItem,
            tabIdLabels: List[(String, String)],
            parent: VElement): VELementHolder3 = {
    val h = buildNoStyle(pi, tabIdLabels, parent)
    h.parent.css(tabbarCSS(pi.json))
    h
  }

  def tabbarCSS(json: Json): Map[String, String] = {
    import CSSUtil._

    setCss(json)
  }

  override def cssMapList(pi: PageItem): List[CSSMap] =
    CSSMap(pi.id, tabbarCSS(pi.json)) :: Nil

}
