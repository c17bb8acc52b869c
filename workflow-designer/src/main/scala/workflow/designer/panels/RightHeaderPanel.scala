/*
 * Header bar with the localized workflow-properties title. It is hidden in ExplainMode and shown
 * in any other mode.
 */
package workflow.designer.panels

import com.alvator.ui._
import com.alvator.jquery.I18N
import workflow.designer.{ClientAction, ClientState, ExplainMode}

class RightHeaderPanel extends FixedPanel("my-left-top my-bar") with WebComponent[Object, ClientState, ClientAction] {

  div.text(I18N.lookup("Workflow.Properties"))

  /** Update the component based upon the ClientState */
  override def setState(cs: ClientState): Unit = {

    cs.mode match {
      case ExplainMode => this.div.hide()
      case _ => this.div.show()
    }

  }

}
