/*
 * Shows an editable property sheet for the state or transition selected in the focused graph, and
 * turns edits into property-changed commands. setState serialises the focused graph to JSON and
 * hands it to buildPropertySheet, which rebuilds the sheet only when sheetChanged says so;
 * setState then shows or hides the panel by mode. Each edit calls onChangeNamed, which writes the
 * sheet's values back over that JSON to get an edited graph and sends a command for the selected
 * item. The private vars hold the sheet, plus the graph, selection and machine names it was built
 * from.
 */
package workflow.designer.panels.propertysheet

import com.alvator.jquery.I18N
import com.alvator.jquery._
import com.alvator.ui.properties.PropertySheet
import com.alvator.ui._
import io.circe.Json
import io.circe.parser._
import org.querki.jquery._
import brarotra.Graph
import workflow.designer._
import workflow.designer.commands.{StatePropertyChangedCommand, TransitionPropertyChangedCommand}
import workflow.model._

import scala.scalajs.js

class PropertiesPanel extends FixedPanel("my-props")
  with WebComponent[js.Any, ClientState, ClientAction] {

  val titlebar = Div("pp-title selected-block elx-titlebar no-select").appendTo(div())
  val title = Span("title no-select").text(I18N.lookup("Workflow.Properties")).appendTo(titlebar)
  /**
   * Starts hidden; hidePropertyPanel swaps it with emptyPanel, which shows the Workflow.Empty
   * text.
   */
  val propertyPanel: ScrollingPanel = new ScrollingPanel("scrolling-panel").appendTo(this).hide()
  val emptyPanel: TextPanel = new TextPanel("text-panel", Some(I18N.lookup("Workflow.Empty"))).appendTo(this)
  emptyPanel.div().css("padding", "0.5rem")

  override def setState(cs: ClientState): Unit = {
    val json = currStateMachineAsJson(cs)
    // Outside EditMode, buildPropertySheet has already swapped the sheet area for emptyPanel
    // before the whole panel's visibility is set here.
    buildPropertySheet(cs, json, onChangeNamed, onChange)
    cs.mode match {
      case EditMode => div().show()
      case CreateTransitionMode(_) => div().show()
      case _ => div().hide()
    }
    // Runs after every build, so inputs and selects created by a fresh sheet are disabled too.
    if (!WebApplication.isEditAllowed) {
      div().find("select, input").prop("disabled", true).unit
    }
  }

  def onChange(): Unit = onChangeNamed()

  def onChangeNamed(propertyName: Option[String] = None): Unit = {
    // Reads the sheet's values back over the current graph JSON, giving the edited graph that the
    // command below compares against.
    _currSheetStateMachine = toStateMachine(currStateMachineAsJson(WebApplication.currentState))

    WebApplication.executeCommand(
      (cs: ClientState) => {
        // only the selection whose graph differs from the edited sheet yields a command
        val res = for {
          sm <- ClientState.getFocusedGraph(cs, cs.focusedId)
          sel <- ClientState.getFocusedSelectionInfo(cs).flatMap(_.selection)
          // Yields nothing when the edited graph equals the focused one, so an edit that changes
          // nothing sends no command.
          _ <- Option.unless(_currSheetStateMachine == sm)(())
        } yield sel

        res.flatMap {
          // The node or edge with the selected item's id is taken from the edited graph as the new
          // value; the selected item itself is the old value.
          case oldS: State =>
            _currSheetStateMachine.nodes.find(_.id == oldS.id).map(newS =>
              StatePropertyChangedCommand(cs.focusedId, propertyName, newS, oldS)
            )
          case oldT: Transition =>
            _currSheetStateMachine.edges.find(_.id == oldT.id).map(newT =>
              TransitionPropertyChangedCommand(cs.focusedId, propertyName, newT, oldT)
            )
        }

      }
    )
  }

  private var _propertySheet: PropertySheet = _
  private var _currSheetStateMachine: Graph[State, Transition] = _
  private var _currSelection: Option[Selectable] = None
  private var _currStateMachineNames: Set[StateMachineName] = Set.empty

  /**
   * Gives Json.Null when there is no focused graph or when the helper's JSON output fails to
   * parse.
   */
  def currStateMachineAsJson(cs: ClientState) = {
    ClientState.getFocusedGraph(cs, cs.focusedId).map(
      sm => parse(WorkflowHelper.asJSON(sm)).getOrElse(Json.Null)
    ).getOrElse(Json.Null)
  }

  /**
   * Needs a sheet already installed by build; the sheet's save merges its fields into the given
   * JSON before it is turned back into a graph.
   */
  def toStateMachine(json: Json): Graph[State, Transition] = WorkflowHelper.asStateMachine(_propertySheet.save(json))

  def buildPropertySheet(
    cs: ClientState,
    json: Json,
    onChangeNamed: Option[String] => Unit,
    onChange: () => Unit
  ): Unit = {
    ClientState.getFocusedGraph(cs, cs.focusedId).foreach(sm => {
      _currSheetStateMachine = sm
      def buildStateSheet(s: State, sel: Option[Selectable]): Unit =
        build(cs, json, sel, new StatePropertySheet(s, onChangeNamed, onChange))
      def buildTransitionSheet(t: Transition, sel: Option[Selectable]): Unit =
        build(cs, json, sel, new TransitionPropertySheet(t, onChangeNamed, onChange))

      cs.mode match {
        case EditMode =>
          ClientState.getFocusedSelectionInfo(cs).map(_.selection).foreach {
              // An unchanged selection falls to the last case, which keeps the existing sheet and
              // its inputs instead of rebuilding them.
              case current@Some(s: State) if sheetChanged(cs) => buildStateSheet(s, current)
              case current@Some(t: Transition) if sheetChanged(cs) => buildTransitionSheet(t, current)
              // No selection shows the empty text, as does any mode other than EditMode below.
              case None => hidePropertyPanel(yesNo = true)
              case _ => hidePropertyPanel(yesNo = false)
            }
          case _ => hidePropertyPanel(yesNo = true)
        }
      })
  }

  def build(
    cs: ClientState,
    json: Json,
    sel: Option[Selectable],
    sheet: PropertySheet
  ) = {
    // Records the selection and machine names so later sheetChanged calls compare against what
    // this sheet was built from.
    _currSelection = sel
    _currStateMachineNames = cs.workflow.stateMachines.map(sm => StateMachineName(sm.name)).toSet
    propertyPanel.div().empty()
    _propertySheet = sheet
    _propertySheet.body.appendTo(propertyPanel.div())
    _propertySheet.load(json)
    hidePropertyPanel(yesNo = false)
  }

  def sheetChanged(cs: ClientState): Boolean = {
    val smNames = cs.workflow.stateMachines.map(sm => StateMachineName(sm.name)).toSet
    val sel = ClientState.getFocusedSelectionInfo(cs).flatMap(_.selection)
    // zip is empty when either selection is None, so forall yields true and the sheet is rebuilt.
    // Example: state 5 before and state 5 now with equal fields gives false, so the sheet stays;
    // state 5 then state 7 hits the last case and rebuilds.
    val changed = sel.zip(_currSelection).forall({
      case data if cs.isUndoRedo => true  //force load
      case data if smNames != _currStateMachineNames => true  //force load
      case (s1: State, s2: State) if s1.id == s2.id => s1 == s2
      case (t1: Transition, t2: Transition) if t1.id == t2.id => t1 == t2
      case _ => true
    })
    // No sheet built yet always counts as changed.
    Option(_propertySheet).isEmpty || changed
  }

  /**
   * true shows the empty text and hides the sheet; false does the opposite.
   */
  def hidePropertyPanel(yesNo: Boolean): Unit = {
    propertyPanel.setVisible(!yesNo)
    emptyPanel.setVisible(yesNo)
  }

  def currentPropertySheet: Option[PropertySheet] = Option(_propertySheet)
}
