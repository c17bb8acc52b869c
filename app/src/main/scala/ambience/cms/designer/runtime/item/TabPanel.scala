/*
 * Renders a tab panel page item as a div, with its child items appended inside.
 */
package ambience.cms.designer.runtime.item

import ambience.cms
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.VDOMUtil.VE
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object TabPanel extends ItemRenderer with cms.item.TabPanelBase {
  def render(cxt: LayoutContext, pi: cms.PageItem): Task[VElement] = {
    val div = VE.div()
    // The return value is discarded, so this call matters only for what it does to div.
    buildNoStyle(pi, div)
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), div).map(_ => div)
  }
}
