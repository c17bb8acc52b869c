/*
 * Renders a spacer item as an empty div, handed to buildNoStyle and returned in an
 * already-completed Task.
 */
package ambience.cms.designer.runtime.item

import ambience.cms._
import ambience.cms.designer.runtime._
import ambience.cms.item.VSpacerBase
import com.alvator.vdom.mutable.VElement
import ambience.cms.item.VDOMUtil._
import monix.eval.Task

object VSpacer extends ItemRenderer with VSpacerBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val div = VE.div()
    Task.now(buildNoStyle(pi, div))
  }
}
