/*
 * Shows a spinner and a saving message in a fixed footer while the client state is saving.
 */
package workflow.designer.panels

import org.querki.jquery._

import com.alvator.ui.{FixedPanel, WebComponent}
import com.alvator.jquery._

import workflow.designer._

class StatusBarPanel extends FixedPanel("my-footer") with WebComponent[Any, ClientState, ClientAction]:

  import I18N.{lookup as _t}

  div.height(20.0)

  val savingDiv = 
    Div() appendTo (div) css("margin-left", "10px") hide()
  val savingIcon = 
    Util.buildIcon("fa-spinner fa-pulse fa-fw", "") appendTo savingDiv
  val savingText = 
    Div() appendTo savingDiv css("display", "inline-block") text(_t("UI.Saving") + "...")

  def setState(cs: ClientState): Unit =

    if cs.saving then
      savingDiv.show()
    else
      // Showing is immediate, while hiding is animated over 1500 ms.
      savingDiv.hide(1500)
