/*
 * Shows exactly one action sub-panel inside its own div, chosen from the client mode and the
 * focused selection. setState maps the state to a panel type, and setActionPanel swaps that panel
 * in and passes it the same state. ExplainMode hides the whole area instead.
 */
package workflow.designer.panels.action

import com.alvator.jquery._
import com.alvator.ui.{FixedPanel, WebComponent}
import workflow.designer.{WebApplication, _}
import workflow.model.{State, Transition}

class ActionPanel extends FixedPanel("action-panel") {

  /**
   * One instance per panel type is built once; switching detaches and re-appends these same
   * instances rather than creating new ones.
   */
  private val actionPanels: Map[PanelType, FixedPanel] = Map(
    PanelType.Empty -> new EmptyPanel,
    PanelType.State -> new StateActionPanel,
    PanelType.Transition -> new TransitionActionPanel,
    PanelType.CreateTransition -> new CreateTransitionActionPanel
  )

  private var actionPanel: Option[FixedPanel] = None

  def setState(cs: ClientState): Unit = {
    // Shown first so every mode except ExplainMode leaves the area visible.
    div.show()
    cs.mode match {
      case ExplainMode => div.hide()
      case EditMode =>
        // With no focus info or no selection this falls back to Empty; a selected State picks the
        // state panel and a Transition the transition panel.
        val pt =
          ClientState
            .getFocusedSelectionInfo(cs)
            .flatMap(_.selection)
            .map {
              case _: State => PanelType.State
              case _: Transition => PanelType.Transition
            }
            .getOrElse(PanelType.Empty)
        setActionPanel(pt, cs)
      case _: CreateTransitionMode => setActionPanel(PanelType.CreateTransition, cs)
    }
  }

  def setActionPanel(pt: PanelType, cs: ClientState): Unit = {
    // Detach the currently shown panel before attaching the new one
    actionPanel.foreach(_.div.detach())
    // Cleared before the checks, so when editing isn't allowed or pt has no entry, the area stays
    // empty with nothing recorded as shown.
    actionPanel = None

    if (WebApplication.isEditAllowed()) {
      actionPanels.get(pt).foreach { p =>
        actionPanel = Some(p)
        p.appendTo(div)
        // The panel is appended before it receives the state.
        p.asInstanceOf[WebComponent[Int, ClientState, ClientAction]].setState(cs)
      }
    }
  }
}
