/*
 * Renders the item's stored HTML into a template-item div, or fallback text; items with a dataset
 * get an empty holder.
 */
package ambience.cms.designer.runtime.item

import ambience.cms.Lenses
import ambience.cms.PageItem
import ambience.cms.designer.runtime.{HTMLParser, ItemRenderer, LayoutContext}
import ambience.cms.item.{HTMLTemplateBase, VDOMUtil}
import com.alvator.vdom.mutable.VElement
import monix.eval.Task

object HTMLTemplate extends ItemRenderer with HTMLTemplateBase {
  import VDOMUtil._

  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = Task.now {
    // A missing dataset name counts as empty, so content is rendered only without a dataset.
    val dsName = Lenses.Dataset.getOption(pi.json).getOrElse("")
    val holder = buildNoStyle(pi)
    if (dsName.isEmpty) {
      val item = VE.div("template-item").appendTo(holder.body)
      // "${" placeholders are rewritten to "@{"
      val html = Lenses.HTML.getOption(pi.json).getOrElse("").replace("${", "@{")
      // Whitespace-only HTML shows NoItemText, or the fixed default message.
      if (html.trim.isEmpty) {
        val txt = Lenses.NoItemText.getOption(pi.json).getOrElse("No HTML Template found.")
        item.text(txt)
      } else {
        // Parsed nodes are appended in parse order.
        HTMLParser(HTMLParser.HTMLFragment(html))
        .foreach(child => item.append(child))
      }
    }
    holder.parent
  }
}
