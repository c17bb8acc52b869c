/*
 * Renders a dropdown menu item. The parent element gets a top-level anchor showing the label and
 * an empty ul body for child entries, and both are returned as the holder. wrap makes sure a child
 * placed in the body is an li. cssMapList repeats the anchor's inline margin, colour, border and
 * padding as a rule for the .top anchor.
 */
package ambience
package cms
package item

import com.alvator.json.JsonLens.root
import com.alvator.vdom.mutable._

import io.circe._

import ambience.cms.item.ItemBase.VELementHolder2
import ambience.cms.item.VDOMUtil.VE
import ambience.cms.item.CSSUtil._
import ambience.cms.JsonUtils._
import ambience.cms.item.defaults.{Font => DefaultFont, _}

trait DropdownMenuBase extends ItemBase {
  import Lenses._

  val itemType = "dropdown-menu"
  val typeLabel = "Dropdown Menu"
  val icon = "dropdown-menu.png"
  val canBeParent = true

  val defaultProperties = defaultProps(itemType,
    "label" -> Json.fromString("Menu"), DefaultFont.defaultFieldValue, Color.FG, Color.BG, Border.defaultJson, Padding.defaultJson, Margin.defaultJson)

  def buildNoStyle(pi: PageItem, parent: VElement): VELementHolder2 = {
    val el = withBaseSettings(parent.addClass("elx-cms-dropdown-menu"), pi)

    // A missing label gives an anchor with empty text instead of failing.
    val label = Label.getOption(pi.json).getOrElse("")
    val a = VE.a("", Some(label), None).addClass("elx-cms-dropdown-menu-item elx-cms-button top").appendTo(el)
    a.css(dropdownMenuCSS(pi.json))
    val body = VE.ul("elx-cms-dropdown-menu-body").appendTo(el)

    VELementHolder2(el, body)
  }

  def build(pi: PageItem, parent: VElement): VELementHolder2 = {
    buildNoStyle(pi, parent)
  }

  /**
   * li elements pass through unchanged. Anything else is nested in a new li with the submenu
   * class, so a wrapped child of the ul body is always an li.
   */
  def wrap(el: VElement) = el.tag match {
    case "li" => el
    case _    => VE.li("elx-cms-dropdown-submenu").append(el)
  }

  def dropdownMenuCSS(json: Json) =
    setMargin(json, root.margin) ++ setColor(json) ++ setBorder(json, root.border) ++ setPadding(json, root.padding)

  /**
   * The selector's item and top classes must match those set on the anchor in buildNoStyle.
   */
  override def cssMapList(pi: PageItem) = {

    val m1 = dropdownMenuCSS(pi.json)

    List(
      CSSMap(pi.id + " > .elx-cms-dropdown-menu-item.top", m1)
    )
  }

}
