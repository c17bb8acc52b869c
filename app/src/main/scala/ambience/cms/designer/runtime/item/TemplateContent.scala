/*
 * Renders a template content item: buildNoStyle creates the element, each child item is appended
 * to it, and that same element is returned.
 */
package ambience.cms.designer.runtime.item

import ambience.cms
import ambience.cms.designer.runtime.{ ItemRenderer, LayoutContext }
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object TemplateContent extends ItemRenderer with cms.item.TemplateContentBase {
  def render(cxt: LayoutContext, pi: cms.PageItem): Task[VElement] = {
    val div = buildNoStyle(pi)
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), div).map(_ => div)
  }
}
