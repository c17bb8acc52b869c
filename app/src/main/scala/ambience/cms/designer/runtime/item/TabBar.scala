/*
 * Renders a tab bar page item as a virtual DOM tree, labelling its tabs from the child items that
 * are tab panels.
 */
package ambience.cms.designer.runtime.item

import ambience.cms
import ambience.cms.designer.runtime.{ ItemRenderer, LayoutContext }
import ambience.cms.item.VDOMUtil.VE
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object TabBar extends ItemRenderer with cms.item.TabBarBase {
  def render(cxt: LayoutContext, pi: cms.PageItem): Task[VElement] = {
    val div = VE.div()
    val children = cxt.pageSystem.children(pi).filter(_.itemType == TabPanel.itemType)
    // A panel with no label is paired with an empty string instead of being dropped.
    val idLabels = children.map(p => p.id -> cms.Lenses.Label.getOption(p.json).getOrElse(""))
    val holder = buildNoStyle(pi, idLabels, div)
    // Every child, not only tab panels, renders into the body; the outer parent is returned.
    ItemRenderer.appendChildren(cxt, cxt.pageSystem.children(pi), holder.body).map(_ => holder.parent)
  }
}
