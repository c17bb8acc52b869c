/*
 * Left column that stacks the action panel, a spacer and the properties panel. It is hidden in
 * ExplainMode.
 */
package workflow.designer.panels

import com.alvator.ui._
import workflow.designer.{ClientAction, ClientState, ExplainMode}
import workflow.designer.panels.action.ActionPanel
import workflow.designer.panels.propertysheet.PropertiesPanel

class LeftPanel extends FixedPanel("my-left") with WebComponent[Object, ClientState, ClientAction] {

  val actionPanel = new ActionPanel().appendTo(this)

  val spacer = new BasicPanel("item-spacer").appendTo(this)

  val propsPanel = new PropertiesPanel().appendTo(this)

  override def setState(cs: ClientState): Unit = {

    cs.mode match {
      case ExplainMode => this.div.hide()
      case _ => this.div.show()
    }

    // Both child panels get every state, even while this column is hidden.
    actionPanel.setState(cs)
    propsPanel.setState(cs)

  }

}
