/*
 * Renders the page item as a div passed through buildNoStyle, with no children or asynchronous
 * work.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.{HSpacerBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object HSpacer extends ItemRenderer with HSpacerBase {
  import VDOMUtil._
  /**
   * Task.now builds the element eagerly when render is called.
   */
  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = Task.now {
    buildNoStyle(pi, VE.div())
  }
}
