/*
 * Keeps one tab and one workflow panel per state machine in step with the client state. Each
 * setState rebuilds the tabs only when the list of ids and names changed. It then renders each
 * panel whose state machine and memento are found, and enables or disables the tab buttons by
 * mode. The panel list wfTabs is shared by building, selecting and clearing, and is emptied
 * whenever the tabs are removed.
 */
package workflow.designer.panels

import scala.collection.mutable.ListBuffer

import org.querki.jquery._
import org.scalajs.dom

import com.alvator.jquery._

import brarotra.Graph

import workflow.model._

import workflow.designer._
import workflow.designer.render.{RenderContext, WorkflowPanel}

class StateMachineTabs(
  parent: JQuery,
) extends TabMechanism(parent):

  /**
   * Last tab list that was built. buildTabs compares against it so that panels are kept, not
   * recreated, while ids and names stay the same.
   */
  private var currentTabInfoList: List[TabInfo] = Nil
  private val wfTabs = ListBuffer[WorkflowPanel]()

  def setState(cs: ClientState): Unit =

    buildTabs(cs)

    wfTabs foreach { wf =>
      for
        sm <- cs.workflow.stateMachines.find(_.id == wf.stateMachineId)
        mem <- cs.mementos.get(StateMachineId(wf.stateMachineId))
      do
        wf.render(buildContext(cs, sm.graph, mem))
    }

    // Disable the tabs during create transition or explanation modes.

    cs.mode match
      case EditMode => enableTabs(true)
      case CreateTransitionMode(_) => enableTabs(false)
      case ExplainMode => enableTabs(false)

  def buildTabInfoList(cs: ClientState): List[TabInfo] =

    for
      sm <- cs.workflow.stateMachines
      // State machines without a memento get no entry, so a memento appearing changes the list and
      // forces a rebuild.
      mem <- cs.mementos.get(StateMachineId(sm.id))
    yield
      TabInfo(sm.id, sm.name)

  def buildTabs(cs: ClientState): Unit =

    val tiList = buildTabInfoList(cs)

    if currentTabInfoList != tiList then
      // Old buttons, bodies and panels go first; otherwise addAll would append a second set beside
      // them.
      clearTabs()
      addAll(cs)
      currentTabInfoList = tiList

  def addAll(cs: ClientState): Unit =

    val wfList = cs.workflow.stateMachines.zipWithIndex map { 
      case (sm, idx) =>
        val wf = WorkflowPanel(idx, sm.id, sm.name)
        addTab(wf, cs.focusedId == sm.id)
        wf
    }

    wfTabs addAll wfList

  def buildContext(cs: ClientState, stateMachine: Graph[State, Transition], mem: StateMachineMemento): RenderContext =

    // Scrolling to the selection happens only when the selection asks for it, there is a last
    // change, and the state is neither an undo/redo nor a save.
    val noScrollTo = !mem.selectionInfo.scrollTo || cs.isUndoRedo || cs.saving || cs.lastChange.isEmpty 
    val fontSize = ZoomHelper.fontSize(mem.zoom)
    val cw = WorkflowPanel.cellWidth(mem.zoom)
    val ch = WorkflowPanel.cellHeight(mem.zoom)

    RenderContext(stateMachine, mem.selectionInfo, noScrollTo, fontSize, cw, ch)

  def selectFirstTab(): Unit =

    wfTabs.headOption foreach { t => selectTab(t.name) }

  def selectTab(name: String): Unit =

    val curr = selectedTab map (_.label) getOrElse ""
  
    // Reselecting the current tab does nothing, so its body is not hidden and shown again.
    if curr != name then
      deselectTabs()
      findTabButton(name) addClass "selected"
      wfTabs find (_.name == name) foreach (_.div.show())

  def deselectTabs(): Unit =

    tabBar.find(".elx-top-tab").removeClass("selected")
    parent.find(".tab-body").hide()

  def clearTabs(): Unit =

    tabBar.find(".elx-top-tab").remove()
    parent.find(".tab-body").remove()
    wfTabs.clear()

  def enableTabs(enable: Boolean): Unit =

    if enable then
      tabBar.find(".elx-top-tab").removeClass("disabled")
    else
      tabBar.find(".elx-top-tab").addClass("disabled")

  def findTabButton(name: String): JQuery =

    // The button's label must equal the name; a name is not put into a selector, where one inside
    // another name would match both and a bracket or quote would break it.
    tabBar.find(".elx-button").filter((_: Int, e: dom.Element) => $(e).text() == name)
