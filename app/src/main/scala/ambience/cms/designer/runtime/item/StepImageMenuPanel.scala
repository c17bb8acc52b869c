/*
 * Renders a step image menu panel: buildNoStyle fills a new div from the page item, then each
 * child of the item is appended to that div, which the task returns.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.{StepImageMenuPanelBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object StepImageMenuPanel extends ItemRenderer with StepImageMenuPanelBase {

    override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
        val div = VDOMUtil.VE.div()
        buildNoStyle(pi, div)
        for {
            _ <- ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), div)
        } yield div

    }
}
