/*
 * Defines a template content item that can hold children and has only the item-type default
 * property. build creates a div with the template-content class and applies base settings, but
 * sets no inline CSS.
 */
package ambience.cms.item

import com.alvator.vdom.mutable.VElement
import ambience.cms.item.VDOMUtil.VE._
import ambience.cms.PageItem
import ambience.cms.JsonUtils.defaultProps

trait TemplateContentBase extends ItemBase {

  val itemType = "template-content"
  val typeLabel = "Template Content"
  val icon = "blank.png"
  val canBeParent = true
  val defaultProperties = defaultProps(itemType)

  def build (pi:PageItem):VElement = buildNoStyle(pi)

  def buildNoStyle (pi:PageItem):VElement = withBaseSettings(div("elx-cms-template-content"), pi)
}
