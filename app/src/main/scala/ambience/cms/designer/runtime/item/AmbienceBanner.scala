/*
 * Renders a banner page item as a div passed to buildNoStyle with the page item.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.AmbienceBannerBase
import ambience.cms.item.VDOMUtil.VE
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object AmbienceBanner
  extends ItemRenderer
    with AmbienceBannerBase
    with LoggingHelper2 {

  /**
   * Task apply defers the body, so each run of the Task builds a new div.
   */
  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = Task {
    val div = VE.div()
    buildNoStyle(pi, div)
    div
  }

}
