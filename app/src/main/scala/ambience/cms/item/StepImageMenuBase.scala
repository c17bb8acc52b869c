/*
 * Builds the virtual-DOM markup for a step image menu: a root element holding a navigator row with
 * one step entry per panel, a body container and an optional footer with Back and Next links.
 * build calls buildNoStyle and then applies the CSS derived from the item's JSON to the root.
 * buildNoStyle reads its display flags from the page item's JSON and lays out the three sections
 * according to "position". buildMenuItems makes each navigator entry from a panel's id and JSON,
 * and buildStep adds its line-and-circle marker. The returned holder carries the root, navigator
 * and body.
 */
package ambience.cms.item

import com.alvator.json.JsonLens.root
import com.alvator.vdom.mutable.VElement
import io.circe.Json

import ambience.cms._
import ambience.cms.item.defaults._
import VDOMUtil._
import JsonUtils._
import Lenses._

trait StepImageMenuBase extends ItemBase {

  import ItemBase._

  override val itemType = "step-image-menu"
  override val typeLabel = "StepImage Menu"
  val icon = "step-image-menu.png"
  override val canBeParent = true

  override val defaultProperties: Json =
    defaultProps(itemType,
      "showNums" → Json.True,
      "showLines" → Json.True,
      "showButtons" → Json.True,
      "position" → Json.fromString("top"),
      "backLabel" → Json.fromString("Back"),
      "nextLabel" → Json.fromString("Next"),
      Color.FG,
      Color.BG,
      Border.defaultJson,
      Padding.defaultJson,
      Margin.defaultJson
    )

  def buildNoStyle(cxt: BaseLayoutContext,
                   pi: PageItem,
                   panels: List[(String, Json)],
                   parent: VElement): VELementHolder3 = {
    val id = pi.id.trim
    // Each missing key falls back to the same value that defaultProperties sets, so a page item
    // saved without "position" behaves as "top".
    val showLines = ShowLines.getOption(pi.json).getOrElse(true)
    val showNums = ShowNums.getOption(pi.json).getOrElse(true)
    val showButtons = ShowButtons.getOption(pi.json).getOrElse(true)
    val backLabel = BackLabel.getOption(pi.json).getOrElse("Back")
    val nextLabel = NextLabel.getOption(pi.json).getOrElse("Next")
    val pos = Position.getOption(pi.json).getOrElse("top")

    val div = withBaseSettings(parent.addClass("elx-cms-step-image-menu"), pi)
    val navigator = VE.div("elx-cms-step-image-menu-navigator")
    val body = VE.div(s"elx-cms-step-image-menu-body $pos")
    val footer = VE.div(s"elx-cms-step-image-menu-footer")

    // Back starts out with the disabled class, which matches buildMenuItems marking the item at
    // index 0 as selected.
    if (showButtons) {
      val next = VE.a("", Some(nextLabel), None)
                   .addClass(s"next elx-cms-button $I18nCssClass")
      // Button ids come from the trimmed item id, so an id of " menu1 " gives "menu1.next" and
      // "menu1.back".
      next.attr("id", s"$id.next").appendTo(footer)
      val back = VE.a("", Some(backLabel), None)
                   .addClass(s"back elx-cms-button disabled $I18nCssClass")
      back.attr("id", s"$id.back").appendTo(footer)
    }

    val items = buildMenuItems(cxt, showLines, showNums, panels)
    items.foreach(_.appendTo(navigator))
    // Only the exact string "top" takes this branch. Any other value, such as "bottom" or "Top",
    // puts the footer first, then the body, then the navigator.
    if (pos == "top") {
      navigator.appendTo(div)
      body.appendTo(div)
      if (showButtons) footer.appendTo(div)
    }
    else {
      if (showButtons) footer.appendTo(div)
      body.appendTo(div)
      navigator.appendTo(div)
    }
    VELementHolder3(div, navigator, body)
  }

  def build(cxt: BaseLayoutContext,
            pi: PageItem,
            panels: List[(String, Json)],
            parent: VElement): VELementHolder3 = {
    val h = buildNoStyle(cxt, pi, panels, parent)
    h.parent.css(stepImageMenuBaseCSS(pi.json))
    h
  }

  def buildMenuItems(cxt: BaseLayoutContext,
                     showLines: Boolean,
                     showNums: Boolean,
                     pmList: List[(String, Json)]): List[VElement] = {
    // The index decides which item is selected and what number its step shows (idx + 1). An empty
    // panel list yields no items and nothing selected.
    pmList.zipWithIndex.map { case ((id, json), idx) ⇒
      val isFirst = idx == 0
      val div = VE.div("elx-cms-step-image-menu-item").attr("data-id", id)
      if (isFirst) div.addClass("selected")
      // The image id "<panelId>.img.tip" is the element that StepImageMenuPanelBase.cssMapList
      // styles with the panel's image CSS.
      buildImageOrEmpty2(cxt, json, StepImageMenuPanelBase.imageCSS(json), root.image)
        .addClass(s"elx-cms-step-image-menu-image $I18nCssClass")
        .appendTo(div)
        .attr("id", s"$id.img.tip")
      // A label that is missing or blank after trimming adds no label element at all.
      val l = Label.getOption(json).getOrElse("").trim
      if (l.nonEmpty) {
        VE.div(s"elx-cms-step-image-menu-label $I18nCssClass").attr("id", s"$id.label")
          .text(l).appendTo(div)
      }
      // With three panels the steps are numbered 1, 2 and 3, and only index 2 is passed isLast =
      // true.
      buildStep(id, idx + 1, idx == pmList.size - 1, showNums, showLines)
        .appendTo(div)
      div
    }
  }

  def buildStep(id: String,
                n: Int,
                isLast: Boolean,
                showNums: Boolean,
                showLines: Boolean): VElement = {
    val isFirst = n == 1
    // When numbers are hidden, the circle is still rendered but with empty text.
    val num = if (showNums) n.toString else ""
    val div = VE.div("elx-cms-step-image-menu-step")
    // The outer edges are both marked with "first": the left line of step 1 and the right line of
    // the last step. A single panel gets both.
    if (showLines) {
      val left = VE.div("elx-cms-step-image-menu-line").appendTo(div)
      if (isFirst) left.addClass("first")
      val right = VE.div("elx-cms-step-image-menu-line").appendTo(div)
      if (isLast) right.addClass("first")
    }
    VE.div(s"elx-cms-step-image-menu-circle $I18nCssClass").attr("id", s"$id.num").text(num).appendTo(div)
    div
  }

  def stepImageMenuBaseCSS(json: Json): Map[String, String] = {
    import CSSUtil._
    setCss(json)
  }

  override def cssMapList(pi: PageItem): List[CSSMap] =
    CSSMap(pi.id, stepImageMenuBaseCSS(pi.json)) :: Nil

}
