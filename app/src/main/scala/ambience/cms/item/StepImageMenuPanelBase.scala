/*
 * Defines the panel item type used inside a step image menu, whose defaults add an image and a
 * label to the usual colour, border and spacing settings. build styles the panel from its JSON but
 * always hides it. cssMapList also emits the image CSS for the matching step image in the menu's
 * navigator. imageCSS is shared with StepImageMenuBase.buildMenuItems.
 */
package ambience.cms.item

import com.alvator.json.JsonLens.root
import com.alvator.vdom.mutable.VElement
import io.circe._

import ambience.cms._
import ambience.cms.item.defaults._
import JsonUtils._

object StepImageMenuPanelBase {
  def imageCSS(json: Json): Map[String, String] = {
    import CSSUtil._

    setImageCSS(json, root.image)
  }
}

trait StepImageMenuPanelBase extends ItemBase {

  override val itemType = "step-image-menu-panel"
  override val typeLabel = "StepImage Menu Panel"
  val icon = "step-image-menu-panel.png"
  override val canBeParent = true

  override val defaultProperties: Json =
    defaultProps(itemType,
      Image.defaultFieldValue,
      EmptyLabel,
      Color.FG,
      Color.BG,
      Border.defaultJson,
      Padding.defaultJson,
      Margin.defaultJson
    )

  def buildNoStyle(pi: PageItem, parent: VElement): VElement =
    withBaseSettings(parent.addClass("elx-cms-step-image-menu-panel"), pi)

  def build(pi: PageItem, parent: VElement): VElement = {
    val div = buildNoStyle(pi, parent)
    div.css(stepImageMenuPanelCSS(pi.json))
    div
  }

  def stepImageMenuPanelCSS(json: Json): Map[String, String] = {
    import CSSUtil._

    // Map ++ keeps the right-hand value when keys clash, so "display: none" wins over any display
    // that setCss derives.
    setCss(json) ++ Map("display" -> "none")
  }

  override def cssMapList(pi: PageItem): List[CSSMap] =
    // The second entry targets the menu image with id "<id>.img.tip". Its dots are
    // backslash-escaped so the selector does not read them as class selectors.
    CSSMap(pi.id, stepImageMenuPanelCSS(pi.json)) ::
      CSSMap(s"${pi.id}\\.img\\.tip", StepImageMenuPanelBase.imageCSS(pi.json)) ::
      Nil

}
