/*
 * Renders a button menu as a ul element: buildNoStyle sets up the list, then the item's button and
 * dropdown children are appended through wrap, and the Task yields the list.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.VDOMUtil._
import ambience.cms.item.ButtonMenuBase
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object ButtonMenu extends ItemRenderer with ButtonMenuBase {

  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val el      = VE.ul()
    // Child items of any other type are left out of the menu.
    val buttons = cxt.pageSystem.children(pi).filter(b => (b.itemType == Button.itemType || b.itemType == DropdownMenu.itemType))

    buildNoStyle(pi, el)
    ItemRenderer.appendChildren(cxt, buttons, el, wrap)
      .map(_ => el)
  }
}
