/*
 * Renders an ambience banner item by decorating the parent element passed in, not by creating a
 * new child. It stores the snooze setting as a data attribute and adds a marker class, then
 * applies the shared base settings. Unlike buttons, build adds no inline CSS.
 */
package ambience.cms.item

import ambience.cms.JsonUtils.defaultProps
import ambience.cms.Lenses.ShowBannerSnooze
import ambience.cms.PageItem
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import io.circe.Json.True

trait AmbienceBannerBase extends ItemBase {
  val itemType          = "ambienceBanner"
  val typeLabel: String = "Ambience Banner"
  val icon: String      = "button-menu.png"
  val canBeParent       = false

  val defaultProperties: Json = defaultProps(itemType, "ShowBannerSnooze" -> True)

  def buildNoStyle(pi: PageItem, parent: VElement): VElement = {
    // When the stored flag is missing or unreadable, it falls back to true, the same as the
    // default properties, so the attribute reads "true" unless it was explicitly disabled.
    val showBannerSnooze = ShowBannerSnooze.getOption(pi.json).getOrElse(true)
    parent.attr("data-showsnooze", showBannerSnooze.toString)
    withBaseSettings(parent.addClass("elx-cms-ambienceBanner"), pi)
  }

  def build(pi: PageItem, parent: VElement): VElement = buildNoStyle(pi, parent)
}
