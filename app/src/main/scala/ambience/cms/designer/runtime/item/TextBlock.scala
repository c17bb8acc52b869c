/*
 * Renders a text block into an unstyled div that also holds its child items.
 */
package ambience.cms
package designer
package runtime
package item

import ambience.cms.item.{TextBlockBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

import VDOMUtil.VE

object TextBlock
 extends ItemRenderer with TextBlockBase {
 def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
  val div = VE.div()
  buildNoStyle(pi, div)
  // The task yields the div only once the child-appending task completes.
  ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), div) map (_ => div)
 }
}
