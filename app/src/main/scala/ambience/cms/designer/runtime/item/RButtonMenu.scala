/*
 * Renders a menu item as a div that holds its Button children and then a bar-menu icon button.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.item.RButtonMenuBase
import ambience.cms.PageItem
import com.alvator.vdom.mutable.VElement
import monix.eval.Task
import ambience.cms.item.VDOMUtil.VE

object RButtonMenu extends ItemRenderer with RButtonMenuBase {

  def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val el = VE.div()
    // only Button children are rendered inside the menu
    val buttons = cxt.pageSystem.children(pi).filter(_.itemType == Button.itemType)

    buildNoStyle(pi, el)
    // The icon is appended inside map, so it comes after every child button.
    ItemRenderer.appendChildren(cxt, buttons, el, addClass).map { _ =>
      buildBarMenuIconButton() appendTo el
      el
    }
  }

  /**
   * Buttons already marked rmenu-ignore-btn are returned unchanged, and all others get rmenu-btn.
   */
  def addClass(b: VElement): VElement =
    if (b hasClass "rmenu-ignore-btn") b
    else b.addClass("rmenu-btn")
}
