/*
 * Renders a text-image item by passing a new div and the layout context to the shared unstyled
 * builder, returning its result.
 */
package ambience.cms
package designer
package runtime
package item

import ambience.cms.item.{TextImageBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

import VDOMUtil.VE

object TextImage
 extends ItemRenderer with TextImageBase {
 def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
  val div = VE.div()
  Task.now(buildNoStyle(cxt, pi, div))
 }
}
