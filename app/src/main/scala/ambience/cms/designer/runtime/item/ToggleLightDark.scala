/*
 * Renders the toggle item by passing a new div to the inherited build and returning that result's
 * parent in an already-completed Task.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.{ToggleLightDarkBase, VDOMUtil}
import ambience.cms.PageItem
import com.alvator.vdom.mutable._
import monix.eval.Task

object ToggleLightDark extends ItemRenderer with ToggleLightDarkBase {
  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val div: VElement = VDOMUtil.VE.div()
    Task.now(build(pi, div).parent)
  }
}
