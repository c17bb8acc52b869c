/*
 * Renders an ambience header item by writing its settings onto the parent element as data
 * attributes, then adding a marker class and the shared base settings. The title, icon and two
 * visibility flags are read from the item JSON through lenses. Missing values fall back to empty
 * strings and true, matching what defaultProperties seeds for a new item.
 */
package ambience.cms.item

import ambience.cms.JsonUtils.{Icon, Title, defaultProps}
import ambience.cms.Lenses.{ShowMessageCount, ShowServices}
import ambience.cms.{Lenses, PageItem}
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import io.circe.Json.True

trait AmbienceHeaderBase extends ItemBase {
  val itemType          = "ambienceHeader"
  val typeLabel: String = "Ambience Header"
  val icon: String      = "button-menu.png"
  val canBeParent       = false

  val defaultProperties: Json =
    defaultProps(itemType, Title(), Icon(), "ShowMessageCount" -> True, "ShowServices" -> True)

  def buildNoStyle(pi: PageItem, parent: VElement): VElement = {
    // Empty strings are still written as attributes, so data-title and data-icon are present even
    // when nothing is set.
    val title        = Lenses.Title.getOption(pi.json).getOrElse("")
    val icon         = Lenses.Icon.getOption(pi.json).getOrElse("")
    // Booleans become "true" or "false" text, so any reader of these attributes has to compare
    // strings.
    val showMessage  = ShowMessageCount.getOption(pi.json).getOrElse(true)
    val showServices = ShowServices.getOption(pi.json).getOrElse(true)

    parent.attr("data-title", title)
    parent.attr("data-icon", icon)
    parent.attr("data-showMessageCount", showMessage.toString)
    parent.attr("data-showServices", showServices.toString)
    withBaseSettings(parent.addClass("elx-cms-ambienceHeader"), pi)
  }

  def build(pi: PageItem, parent: VElement): VElement = buildNoStyle(pi, parent)

}
