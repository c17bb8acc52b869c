/*
 * Renders a step image menu into a new div, first passing buildNoStyle the id and JSON of each
 * child whose type is the panel item type, then appending the children.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.StepImageMenuBase
import com.alvator.vdom.mutable.VElement
import monix.eval.Task
import ambience.cms.item.VDOMUtil.VE

object StepImageMenu extends ItemRenderer with StepImageMenuBase {
    override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
        val div = VE.div()
        val children = cxt.pageSystem.children(pi)
        // only panel children contribute menu entries
        val panels = children.filter(_.itemType == StepImageMenuPanel.itemType).map(ps => ps.id -> ps.json)
        val success = buildNoStyle(cxt, pi, panels, div)
        // Every child, panels included, goes into success.body, but the task yields
        // success.parent, not the element that received the children.
        ItemRenderer.appendChildren(cxt, children, success.body).map(_ => success.parent)
    }
}
