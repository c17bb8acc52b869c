/*
 * Renders a scroller page item as one div. The item's children go straight into that div, and the
 * task yields the same div after appending finishes.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.ScrollerBase
import ambience.cms.item.VDOMUtil.VE
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Scroller extends ItemRenderer with ScrollerBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val el = buildNoStyle(pi, VE.div())
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), el)
      .map(_ => el)
  }

}
