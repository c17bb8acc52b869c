/*
 * Builds an unstyled holder around a new div, renders the item's child items into the holder's
 * body, and returns the holder's parent.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.{TogglePanelBase, VDOMUtil}
import ambience.cms.PageItem
import com.alvator.vdom.mutable._
import monix.eval.Task

object TogglePanel extends ItemRenderer with TogglePanelBase {
  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val div: VElement = VDOMUtil.VE.div()
    val holder = buildNoStyle(cxt, pi, div)
    for {
      // The children go into the body, not the parent, and the parent is yielded only after this
      // append Task finishes.
      _ <- ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), holder.body)
    } yield (holder.parent)
  }

}
