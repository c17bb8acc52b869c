/*
 * Defines the new-line page item, which cannot hold children and renders as a br element tagged
 * with the item's id and classes.
 */
package ambience.cms.item

import ambience.cms.PageItem
import io.circe.Json
import ambience.cms.JsonUtils.defaultProps
import VDOMUtil._
import VE._

trait NewLineBase extends ItemBase {
  val itemType = "new-line"
  val typeLabel = "New Line"
  val icon = "new-line.png"

  def canBeParent: Boolean = false
  val defaultProperties: Json = defaultProps(itemType)

  def buildNoStyle(pi: PageItem) = withBaseSettings(br(), pi)

  def build(pi: PageItem) = buildNoStyle(pi)
}
