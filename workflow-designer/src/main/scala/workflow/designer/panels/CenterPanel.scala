/*
 * Lays out the centre area: a tab strip for the workflow's state machines, a zoom panel, a menu
 * launcher and an explain panel. setState refreshes the zoom panel, rebuilds the menu's action
 * list from edit permission and state machine count, and switches between tabs and explain panel
 * by mode. Menu actions open dialogs that receive this panel, delete the focused state machine, or
 * enter explain mode. doAdd, doEdit and doOrder wrap their arguments in commands run through
 * WebApplication.executeCommandAndSave.
 */
package workflow.designer.panels

import com.alvator.ui.StandardIcons.Class._
import com.alvator.ui._

import com.alvator.jquery.I18N

import workflow.designer.commands._
import workflow.designer.{ClientAction, ClientState, _}
import workflow.model._

class CenterPanel extends FixedPanel("my-center")
    with WebComponent[Any, ClientState, ClientAction] {

  val tabsHolder = new VPanel("tabs-holder").appendTo(this)

  val tabs = new StateMachineTabs(tabsHolder.div)

  val EditStateMachineAction = MenuPopup.Action(Some("sm-menu-edit"), Edit,
    I18N.lookup("StateMachine.EditStateMachine"), editAction)

  val AddStateMachineAction = MenuPopup.Action(Some("sm-menu-add"), Add,
    I18N.lookup("StateMachine.AddStateMachine"), addAction)

  val DeleteStateMachineAction = MenuPopup.Action(Some("sm-menu-delete"), Delete,
    I18N.lookup("StateMachine.DeleteStateMachine"), deleteAction)

  val OrderStateMachinesAction = MenuPopup.Action(Some("sm-menu-order"), SortDefault,
    I18N.lookup("StateMachine.OrderStateMachines"), orderAction)

  val ExplainStateMachinesAction = MenuPopup.Action(Some("sm-menu-explain"), "elx-icon fad fa-graduation-cap",
    I18N.lookup("StateMachine.Explain"), explainAction)

  // The zoom panel and menu launcher are appended to tabExtras, so they sit beside the tabs.
  tabs.tabExtras.addClass("hpanel")

  val zoomPanel = new ZoomPanel()
  zoomPanel.appendTo(tabs.tabExtras)

  val menuLauncher = new ElxIcon(Bars, "More Actions").appendTo(tabs.tabExtras)
  menuLauncher.div.attr("id", "statemachines-menu")
  menuLauncher.click(showMenu)

  val explainPanel = new ExplainPanel().appendTo(this)

  /**
   * Shows whatever list the last setState built, so before any setState the popup gets an empty
   * list.
   */
  def showMenu() {
    MenuPopup.show(menuLauncher.div, currentMenuActions)
  }

  /**
   * Written only by setState and read only by showMenu.
   */
  private var currentMenuActions:List[MenuPopup.Action] = Nil

  def setState(cs: ClientState) {
    zoomPanel.setState(cs)
    // Examples: without edit permission only Explain is offered; with zero or one state machine,
    // Add, Edit and Explain; with three, all five, since Delete and Order need more than one.
    if(!WebApplication.isEditAllowed) {
       currentMenuActions = List(ExplainStateMachinesAction)
    } else if(cs.workflow.stateMachines.size <= 1) {
      currentMenuActions = List(AddStateMachineAction, EditStateMachineAction, ExplainStateMachinesAction)
    } else {
      currentMenuActions = List(AddStateMachineAction, DeleteStateMachineAction, EditStateMachineAction, OrderStateMachinesAction, ExplainStateMachinesAction)
    }

    // In ExplainMode the launcher's enabled state is left as the previous mode set it; only
    // EditMode enables it again after CreateTransitionMode disabled it.
    cs.mode match {
      case EditMode =>
        menuLauncher.enable()
        tabsHolder.show()
        tabs.setState(cs)
        explainPanel.hide()
      case CreateTransitionMode(_) =>
        tabsHolder.show()
        tabs.setState(cs)
        explainPanel.hide()
        menuLauncher.disable()
      case ExplainMode =>
        tabsHolder.hide()
        explainPanel.show()
        explainPanel.setState(cs)
    }
  }

  def editAction() {
    // Includes the edited machine's own name. If focusedId matches no state machine, curr is None
    // and the dialog gets the same arguments as addAction.
    val existingNames = WebApplication.currentState.workflow.stateMachines.map(sm => sm.name).toSet
    val smId = WebApplication.currentState.focusedId
    val curr = WebApplication.currentState.workflow.stateMachines.find(sm => sm.id == smId)
    val chooser = new StateMachineDialog(this, curr, existingNames)
    chooser.show()
  }

  def addAction() {
     val existingNames = WebApplication.currentState.workflow.stateMachines.map(sm=>sm.name).toSet
     val dlg = new StateMachineDialog(this, None, existingNames)
     dlg.show()
  }

  def orderAction() {
    // Pairs each name with its id in the workflow's current order, which the dialog receives as
    // its starting order.
    val existingIdNames = WebApplication.currentState.workflow.stateMachines.
         map(sm=>sm.name -> sm.id)
    val dlg = new StateMachineOrderDialog(this, existingIdNames)
    dlg.show()
  }

  /**
   * Removes the focused state machine by id; the command is built from currentState when the
   * closure runs, not from its cs argument.
   */
  def deleteAction() {
    WebApplication.executeCommandAndSave{ cs =>
      Some(DeleteStateMachineCommand(WebApplication.currentState.focusedId))
    }
  }

  def explainAction() {
    WebApplication.updateStateSilently{ cs =>
      cs.copy(mode = ExplainMode)
    }
  }

  /**
   * The new machine gets a fresh random UUID as id and default contents; the command also carries
   * the currently focused id.
   */
  def doAdd(name: StateMachineName, zoom: Zoom) {
     WebApplication.executeCommandAndSave{ cs =>
        val id = StateMachineId(java.util.UUID.randomUUID.toString)
        val sm = StateMachine(id, name, zoom, WorkflowHelper.defaultStateMachine)
        Some(AddStateMachineCommand(cs.focusedId, sm))
     }
  }

  def doEdit(sm: StateMachine, name: StateMachineName, zoom: Zoom) {
      WebApplication.executeCommandAndSave{ cs =>
        Some(EditStateMachineCommand(sm, name, zoom))
      }
  }

  def doOrder(oldOrder: List[StateMachineId], newOrder: List[StateMachineId]) {
    WebApplication.executeCommandAndSave{ cs =>
      Some(EditStateMachineOrderCommand(oldOrder,newOrder))
    }
  }
}
