/*
 * Renders a new-line page item at once: buildNoStyle builds the unstyled element, and Task.now
 * returns it as an already-completed Task.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.NewLineBase
import ambience.cms.PageItem
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object NewLine extends ItemRenderer with NewLineBase {
  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] =
    Task.now(buildNoStyle(pi))
}
