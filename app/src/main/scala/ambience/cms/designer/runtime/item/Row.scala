/*
 * Renders a row page item into a div holder whose body receives the item's children. The task
 * yields the holder's outer parent element, not the body, once all children are appended.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.RowBase
import ambience.cms.item.VDOMUtil.VE
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Row extends ItemRenderer with RowBase with LoggingHelper2 {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val holder = buildNoStyle(pi, VE.div())
    log.info("holder:" + holder.parent)
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), holder.body) map {
      _ => holder.parent
    }
  }

}
