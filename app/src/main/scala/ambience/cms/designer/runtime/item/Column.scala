/*
 * Renders a column by building a div holder through buildNoStyle and filling it with the item's
 * children.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.ColumnBase
import ambience.cms.item.VDOMUtil._
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

/**
 * Renders a column, appending its child items to the column body.
 */
object Column extends ItemRenderer with ColumnBase{

  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val div    = VE.div()
    val holder = buildNoStyle(cxt, pi, div)

    // Children are not filtered by type, and the Task yields the holder's parent rather than the
    // body they were appended to.
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), holder.body)
      .map(_ => holder.parent)
  }
}
