/*
 * Renders a dropdown menu as an li element whose body gets this item's Button children and nested
 * dropdown menus, rendered asynchronously.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.{DropdownMenuBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object DropdownMenu extends ItemRenderer with DropdownMenuBase {
  import VDOMUtil._

  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val li = VE.li()
    val buttons = cxt.pageSystem
      .children(pi)
      .filter(it => it.itemType == Button.itemType || it.itemType == itemType)

    val holder = buildNoStyle(pi, li)

    // The outer holder element is returned only after the appended children's Task has finished.
    ItemRenderer
      .appendChildren(cxt, buttons, holder.body, wrap)
      .map(_ => holder.parent)
  }
}
