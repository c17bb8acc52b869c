/*
 * Renders a hyperlink page item as an unstyled element that wraps the item's rendered children.
 */
package ambience.cms
package designer
package runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item._
import cats.implicits._
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Hyperlink extends ItemRenderer with HyperlinkBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val el = buildNoStyle(cxt, pi)
    // The element is returned only once every child has been appended.
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), el).map(_ => el)
  }
}
