/*
 * Renders an image page item as an unstyled element, built when render is called and wrapped in an
 * already-completed task.
 */
package ambience.cms
package designer
package runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item._
import cats.implicits._
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object Image extends ItemRenderer with ImageBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = buildNoStyle(cxt, pi).pure[Task]

}
