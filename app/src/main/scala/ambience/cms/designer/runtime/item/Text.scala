/*
 * Renders a text page item into an unstyled virtual element, wrapped in an already-completed task.
 */
package ambience.cms
package designer
package runtime
package item

import ambience.cms.item.TextBase
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Text
 extends ItemRenderer with TextBase {
 def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = Task.now(buildNoStyle(pi))
}
