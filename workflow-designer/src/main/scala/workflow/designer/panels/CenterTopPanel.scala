/*
 * Shows one line of text in a bar at the top of the centre area; setTitle replaces it, and
 * setState ignores the client state.
 */
package workflow.designer.panels

import com.alvator.ui._

import workflow.designer.{ClientAction, ClientState}

class CenterTopPanel extends FixedPanel("my-center-top")
    with WebComponent[Any, ClientState, ClientAction] {

  val panel = new HPanel("my-bar").appendTo(this)
  val titlePanel = new VPanel("").appendTo(panel)
  titlePanel.div.css("flex", "1")

  def setTitle(title:String) {
    titlePanel.div.text(title)
  }

  def setState(s: ClientState) {
  }
}
