/*
 * Draws one state machine as a grid whose columns are states and whose rows are transitions, and
 * turns mouse events on that grid into selection, transition creation and drag commands. render
 * has holder rebuild the virtual DOM through rebuild, then scrolls to the current selection, and
 * only then binds the scroll handler that pins the header. position turns pointer coordinates into
 * a column and row using the cell sizes rebuild last took from the render context. A drag goes
 * mousedown, then debounced moves that apply silent preview commands and keep the final command in
 * _cmd, then mouseup, which executes _cmd and unbinds the drag handlers.
 */
package workflow.designer.render

import com.alvator.ui.{BasicPanel, Debounce}
import workflow.designer.commands._
import workflow.designer.ClientState._
import scala.scalajs.js
import com.alvator.jquery._
import workflow.designer._
import workflow.model._
import com.alvator.vdom.{Holder, VNode}
import brarotra.{Graph, NodeId}
import org.querki.jquery._
import org.scalajs.dom

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext
import scala.scalajs.js.Dictionary

object WorkflowPanel {
  /**
   * Base cell sizes in pixels at 100% zoom; the zoomed sizes come from ZoomHelper.calcPx.
   */
  val CellWidth: Int = 150
  val CellHeight: Int = 75

  def cellWidth(zoom: Zoom): Int = ZoomHelper.calcPx(zoom, CellWidth)
  def cellHeight(zoom: Zoom): Int = ZoomHelper.calcPx(zoom, CellHeight)

  case class Position(val x: Int, val y: Int)
  case class DragInfo(val target: JQuery, val startPos: Position)
}

class WorkflowPanel(val idx: Int, val stateMachineId: String, val name: String) extends BasicPanel("workflow-panel scrolling-panel") with TabMechanism.Tab {
  import WorkflowPanel.{DragInfo, Position}

  /**
   * Runs the future callbacks in render once holder.render and the scroll animation complete.
   */
  implicit val exeCxt: ExecutionContext = CrustExecutionContext.global
  val clazz = f"workflow-$idx"
  val mousemoveDebouncer = new Debounce(10)
  val mousemoveDragDebouncer = new Debounce(10)

  val label = name

  val workflowDivworkflowDiv = Div(s"workflow $clazz").appendTo(div)

  val renderer = new Renderer(this)
  /**
   * Built from div, a class selector for clazz, and rebuild as its build function.
   */
  val holder = Holder(div, Holder.ClassSelector(clazz), rebuild)

  // The ".drag" namespace on the drag handlers lets onMouseUp unbind them without removing the
  // plain mousemove hover handler bound below.
  div.on("mousedown.drag", onMouseDown _)
  div.on("click", onClick _)
  div.on("mousemove", {e : JQueryEventObject => mousemoveDebouncer.run(onMouseMove(e))})

  def rebuild(cxt: RenderContext): VNode = {
    // The cell sizes are stored before rendering so that position and scrollTo use the zoom of the
    // latest render.
    cellWidth = cxt.cellWidth
    cellHeight = cxt.cellHeight

    // Unbinding here and rebinding in render keeps exactly one scroll handler, because each jQuery
    // on call adds another one.
    div.off("scroll")
    val r = renderer(cxt)

    div.css("font-size", cxt.fontSize)
    r
  }

  def render(cxt: RenderContext): Unit = {
    def afterScrollTo() : Unit = {
      div.on("scroll", { e : JQueryEventObject =>
        onScroll(e)
      }).unit
    }

    holder.render(Some(cxt)).map { _ =>
      scrollTo(cxt) match {
        case Some(d) => {
          // The scroll handler is bound only after the 200 ms animation has finished.
          div.animate(d, 200, "linear").map { _ =>
            afterScrollTo()
          }
        }
        case None => {
          afterScrollTo()
        }
      }
    }
  }

  /**
   * Pending drag command that onMouseUp executes; stateDrag and transitionDrag return it unchanged
   * when the pointer is on an invalid cell, so the last valid drop is kept.
   */
  var _cmd: Option[FocusedCommand] = None
  var cellWidth = ZoomHelper.calcPx(Zoom100, WorkflowPanel.CellWidth)
  var cellHeight = ZoomHelper.calcPx(Zoom100, WorkflowPanel.CellHeight)

  def scrollTo(cxt: RenderContext): Option[Dictionary[js.Any]] = {
    if (cxt.noScrollTo) {
      None
    } else {
      cxt.selectionInfo.selection.map { sel =>
        sel match {
          case state: State => {
            val idx = cxt.stateMachine.nodes.indexOf(state)
            val left: Double = cellWidth * idx
            js.Dictionary[js.Any]("scrollLeft" -> left.toInt)
          }
          case trans: Transition => {
            val wfpWidth = $(s".$clazz").width()
            val scrollAmount: Double = div.find(".renderer-header").width() - wfpWidth

            // The row is the transition's index in edges, while position treats row 0 as holding
            // no transition, so the scroll lands one row above it.
            val top = cellHeight * cxt.stateMachine.edges.indexOf(trans)
            val left = if (scrollAmount <= 0.0) {
              0.0
            } else {
              // centre the view between the transition's source and target states
              val to = cellWidth * (cxt.stateMachine.nodes.indexWhere(_.id == trans.to) + 1)
              val from = cellWidth * (cxt.stateMachine.nodes.indexWhere(_.id == trans.from) + 1)
              val max = Math.max(to, from)
              val min = Math.min(to, from)
              // Example with cellWidth 150, from at index 1, to at index 4 and a 600px-wide panel:
              // to=750, from=300, midpoint 750-225=525, then 525-75-300=150. The result is clamped
              // to scrollAmount below.
              val l = (if (max == min) max else max - ((max - min) / 2)) - (cellWidth / 2) - (wfpWidth / 2)

              if (l > scrollAmount) scrollAmount else l
            }

            js.Dictionary[js.Any]("scrollTop" -> top, "scrollLeft" -> s"${left}px")
          }
        }
      }
    }
  }

  /**
   * True when the element under the pointer is a state column or its label, which makes a click or
   * press act on a state rather than a transition row.
   */
  def statedClicked(target: JQuery): Boolean = {
    target.hasClass("state") ||
      target.hasClass("state-label-holder") ||
      target.hasClass("state-label")
  }

  def onScroll(ev: JQueryEventObject): Boolean = {
    val t = div.scrollTop()
    // Offsetting the header by scrollTop keeps it at the top while the rows scroll vertically.
    div.find(".renderer-header").css("top", s"${t}px")
    true
  }

  def onClick(ev: JQueryEventObject): Boolean = {
    for {
      pos <- position(ev)
    } {
      // Only CreateTransitionMode yields a command: the column under the click becomes the target,
      // and an invalid target shows a warning and yields None.
      WebApplication.executeCommand { s: ClientState =>
        s.mode match {
          case tranCreate: CreateTransitionMode => {
            for {
              sel <- getFocusedSelectionInfo(s)
              sm <- getFocusedGraph(s, s.focusedId)
              toNode <- sm.nodes.lift(pos.x)
              valid <- if (canTargetForTransition(sm.nodes.toList, tranCreate.from, toNode)) {
                Some(())
              } else {
                Alert.warn("Invalid target state")
                None
              }
            } yield {
              CreateTransitionCommand(s.focusedId, sel, tranCreate.idx, tranCreate.from, toNode)
            }
          }
          case _ => None
        }
      }
    }
    // Returning false from a jQuery handler also stops the event from propagating.
    ev.preventDefault();
    false
  }

  def onMouseMove(ev: JQueryEventObject): Unit = {
    if (WebApplication.isEditAllowed) {
      // Every highlight is cleared on each move, so at most the state under the pointer keeps it.
      div.find(".state").removeClass("create-transition-target")
      for (pos <- position(ev)) {
        val s = WebApplication.currentState
        s.mode match {
          case tranCreate: CreateTransitionMode => {
            val target = $(ev.target)
            if (statedClicked(target)) {
              for {
                sm <- getFocusedGraph(s, s.focusedId)
                toNode <- sm.nodes.lift(pos.x)
                valid <- if (canTargetForTransition(sm.nodes.toList, tranCreate.from, toNode)) Some(()) else None
              } yield {
                // A hovered label highlights its parent element instead.
                val t = if (! target.hasClass("state-label-holder") && ! target.hasClass("state-label")) target else target.parent()
                t.addClass("create-transition-target")
              }
            }
          }
          case _ => /* do nothing */
        }
      }
    }
    ev.preventDefault();
  }

  def onMouseDown(ev: JQueryEventObject): Boolean = {
    for {
      pos <- position(ev)
    } {
      WebApplication.updateStateSilently { s =>
        // Press handling only happens in EditMode, and the state is returned unchanged when there
        // is no focused graph.
        if (s.mode == EditMode) {
          (for {
            focused <- getFocusedGraph(s, s.focusedId)
          } yield {
            // Pressing a state selects the node in column pos.x, and pressing anything else
            // selects edge pos.y - 1. An index out of range gives SelectionInfo(None).
            val target = $(ev.target).clone()
            val selected = if (statedClicked(target)) {
              if (WebApplication.isEditAllowed) {
                div.css("cursor", "col-resize").unit
              }
              updateFocusedSelectionInfo(s, SelectionInfo(focused.nodes.lift(pos.x)))
            } else {
              if (WebApplication.isEditAllowed) {
                if (target.hasClass("can-drag")) {
                  div.css("cursor", "col-resize")
                } else {
                  div.css("cursor", "row-resize")
                }
              }
              // Draggable transition ends get the column cursor because dragging them moves the
              // end to another state, and other rows get the row cursor.
              updateFocusedSelectionInfo(s, SelectionInfo(focused.edges.lift(pos.y - 1)))
            }
            if (WebApplication.isEditAllowed) {
              div.on("mousemove.drag", { e : JQueryEventObject =>
                mousemoveDragDebouncer.run(onMouseMoveDrag(DragInfo(target, pos), e))
              })
            }
            if (WebApplication.isEditAllowed) {
              $(dom.document).on("mouseup.drag", onMouseUp _).unit
            }
            selected
          }).getOrElse(s)
        } else {
          s
        }
      }
    }
    ev.preventDefault()
    false
  }

  def canDragState(jq: JQuery): Boolean = {
    val el = if (jq.hasClass("state-label")) jq.closest(".state") else jq
    el.hasClass("can-drag")
  }

  def onMouseMoveDrag(dragInfo: DragInfo, ev: JQueryEventObject): Unit = {
    val s = WebApplication.currentState

    for {
      pos <- position(ev)
      sel <- getFocusedSelectionInfo(s)
      sm <- getFocusedGraph(s, s.focusedId)
      selectable <- sel.selection
    } yield {
      // The selection was set on mousedown, so a press that selected a state drags that state and
      // a press that selected a transition drags that transition.
      _cmd = selectable match {
        case state: State => stateDrag(pos, dragInfo, s.focusedId, state, sm)
        case trans: Transition => transitionDrag(pos, dragInfo, s.focusedId, trans, sm)
      }
    }
    ev.preventDefault()
  }

  /**
    * The first and last states stay fixed: only indices 1 to nodes.size - 2 can be dragged.
    */
  def stateDrag(pos: Position, dragInfo: DragInfo, focused: String, state: State, graph: Graph[State, Transition]): Option[FocusedCommand] = {
    val idx = graph.nodes.indexOf(state)
    val stopIdx = graph.nodes.size - 1
    // Example with 5 nodes: stopIdx is 4, so the state and the pointer must both be in columns 1
    // to 3.
    if (idx < 1 || idx >= stopIdx || pos.x < 1 || pos.x >= stopIdx ) {
      _cmd
    } else {
      // The silent command moves the state from its current column to pos.x as a preview. The
      // returned command runs from the start column, so a drag from 1 to 3 commits
      // StateDragCommand(focused, state, 1, 3), and returning to the start column commits nothing.
      WebApplication.executeCommand(StateDragCommand(focused, state, idx, pos.x, true))
      if (dragInfo.startPos.x != pos.x) Some(StateDragCommand(focused, state, dragInfo.startPos.x, pos.x)) else None
    }
  }

  def transitionDrag(pos: Position, dragInfo: DragInfo, focused: String, transition: Transition, graph: Graph[State, Transition]): Option[FocusedCommand] = {
    // Pressing a "can-drag" end re-attaches that end to another state, and the re-attach only
    // takes effect while the pointer stays on the transition's own row.
    if (dragInfo.target.hasClass("can-drag")) {
      if (pos.y == dragInfo.startPos.y) {
        graph.nodes.lift(pos.x).flatMap { ns =>
          val y = pos.y - 1
          val isFrom = dragInfo.target.hasClass("from")
          // isFrom picks which end moves: newId is the state under the pointer, and oldId is the
          // end's current state.
          val (NodeId(newId), NodeId(oldId)) = if (isFrom) (NodeId(ns.id), NodeId(transition.from)) else (NodeId(ns.id), NodeId(transition.to))
          val canTarget = if (isFrom) {
            canTargetForTransition(graph, newId, transition.to)
          } else {
            canTargetForTransition(graph, transition.from, newId)
          }
          if (canTarget) {
            val cmd = { (id: NodeId, silent: Boolean) =>
              buildTransitionDragReAttachCommand(isFrom, focused, y, transition, newId, id.value, silent)
            }
            WebApplication.executeCommand(cmd(NodeId(oldId), true))
            // The preview re-attaches from the current end, while the committed command uses the
            // state in the start column as the old id.
            if (pos.x == dragInfo.startPos.x) None else graph.nodes.lift(dragInfo.startPos.x).map(st => cmd(NodeId(st.id), false))
          } else _cmd
        }
      } else _cmd
    } else {
      // Dragging the rest of a row reorders the transition. The preview moves it from its current
      // edge index, and the commit moves it from row startPos.y - 1 to pos.y - 1.
      WebApplication.executeCommand(TransitionDragCommand(focused, transition, graph.edges.indexOf(transition), pos.y - 1, true))
      if (pos.y != dragInfo.startPos.y) Some(TransitionDragCommand(focused, transition, dragInfo.startPos.y - 1, pos.y - 1)) else None
    }
  }

  def buildTransitionDragReAttachCommand(isFrom: Boolean, focused: String, y: Int, t: Transition, newId: Int, oldId: Int, silent: Boolean): FocusedCommand = {
    if (isFrom) TransitionDragReAttachFromCommand(focused, y, t, newId, oldId, silent) else TransitionDragReAttachToCommand(focused, y, t, newId, oldId, silent)
  }

  def onMouseUp(ev: JQueryEventObject): Boolean = {
    _cmd.foreach(WebApplication.executeCommand(_))
    _cmd = None

    div.css("cursor", "default")

    div.off("mousemove.drag")
    $(dom.document).off("mouseup.drag")

    ev.preventDefault()
    false
  }

  def position(ev: JQueryEventObject): Option[Position] = {
    // Coordinates are relative to the renderer body. For example, clientX 480 with the body's left
    // edge at 30 and cellWidth 150 gives column 450 / 150 = 3.
    val poff = div.find(".renderer-body").offset()

    for {
      x <- ev.clientX.toOption
      y <- ev.clientY.toOption
    } yield {
      Position(
        (x - poff.left.toInt) / cellWidth,
        (y - poff.top.toInt) / cellHeight
      )
    }
  }

  /**
   * Looks both ids up among the nodes and returns false if either one is missing.
   */
  private def canTargetForTransition(graph: Graph[State, Transition], from: Int, to: Int) : Boolean = {
    ( for{
      from <- graph.nodes.find( _.id == from)
      to <- graph.nodes.find( _.id == to)
    } yield {
      canTargetForTransition(graph.nodes.toList, from, to)
     } ).getOrElse(false)
  }

  /**
   * Checked in order: a History target is always allowed, even when it is a superstate or a Start.
   * Targets that are some state's superState and Start targets are rejected, as are Stop sources
   * and a direct Start-to-Stop transition. Anything else, including a state targeting itself, is
   * allowed.
   */
  private def canTargetForTransition(states: List[State], from: State, to: State) : Boolean = {
    val isToSuperState : Boolean = states.exists { s => s.superState contains NodeId(to.id) }

    if (to.stateType contains History) {
      true
    } else if (isToSuperState) {
      false
    } else if (to.stateType contains Start) {
      false
    } else if (from.stateType contains Stop) {
      false
    } else if ((from.stateType contains Start) && (to.stateType contains Stop)) {
      false
    } else {
      true
    }
  }

  /**
   * Follows superState links outward and returns the chain nearest-first. If any link names an id
   * not found in states, the whole result is Nil.
   */
  def findSuperStates(states: List[State], state: State) : List[State] = {
    @tailrec
    def find(from: State, superStates: List[State]): List[State] = {
      from.superState match {
        case Some(ssId) => {
          states.find( _.id == ssId.value) match {
            case Some(state) => find(state, superStates ++ List(state))
            case _ => Nil
          }
        }
        case _ => superStates
      }
    }
    find(state, Nil)
  }

  def showing(): Unit = {
    // Showing the tab makes this panel's state machine the current one without a visible state
    // update.
    WebApplication.updateStateSilently(_.copy(stateMachineId = stateMachineId))
  }

}
