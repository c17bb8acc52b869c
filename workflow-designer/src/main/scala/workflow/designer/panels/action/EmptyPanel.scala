/*
 * Placeholder with just an actions title bar; setState ignores the client state, so the panel
 * never changes after construction.
 */
package workflow.designer.panels.action

import com.alvator.jquery.{Div, I18N, Span}
import com.alvator.ui.{FixedPanel, WebComponent}
import workflow.designer._

class EmptyPanel extends FixedPanel("") with WebComponent[Int, ClientState, ClientAction] {
  val titlebar = Div("pp-title selected-block elx-titlebar no-select").appendTo(div)
  val title = Span("title no-select")
    .text(I18N.lookup("Workflow.Actions"))
    .appendTo(titlebar)

  override def setState(s: ClientState): Unit = {}
}
