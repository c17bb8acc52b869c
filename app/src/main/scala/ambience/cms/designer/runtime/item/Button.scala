/*
 * Renders a button item in the designer runtime by wrapping the unstyled element from buildNoStyle
 * in an already-completed Task.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.ButtonBase
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Button extends ItemRenderer with ButtonBase {
  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = Task.now(buildNoStyle(cxt, pi))
}
