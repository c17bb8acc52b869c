/*
 * Builds the designer's virtual DOM as a grid where every state is a column and every transition
 * is a row. A header strip holds one state box per column. The body holds full-height column bars
 * followed by transition rows, all positioned by pixel offsets. Every size comes from multiplying
 * a cell count by the context's cell width or height, so changing those two values rescales the
 * whole grid.
 */
package workflow.designer.render

import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.*
import brarotra.{Graph, NodeId}
import workflow.model.{Start, Stop, History, State, Transition}

import scala.scalajs.js.JSStringOps.*

class Renderer(wfp: WorkflowPanel):

  import wfp.*
  import web.html.*

  def apply(cxt: RenderContext): VNode =
    val stateMachine = cxt.stateMachine
    val div = Div(clazz)
    // Positioned absolutely so it overlays the body's first row, which transition rows leave
    // empty.
    val header = Div("renderer-header")
      .css("width", width(cxt, stateMachine.nodes.size))
      .css("height", s"${cxt.cellHeight + 2}px")
      .css("padding-top", "2px")
      .appendTo(div)
      .css("position", "absolute")
    // One extra row of height covers the header row; with cellHeight 40 and 5 transitions the body
    // is 240px.
    val body = Div("renderer-body")
      .css("width", width(cxt, stateMachine.nodes.size))
      .css("height", height(cxt, stateMachine.edges.size + 1))
      .appendTo(div)
    // Column index per node id, passed to TransitionUI with each transition; a repeated id keeps
    // its last index.
    val nodeIdxMap = stateMachine.nodes.zipWithIndex.map((n, i) => (NodeId(n.id), i)).toMap
    stateMachine.nodes.zipWithIndex.map((n, i) => renderState(cxt, n, i)).map(h => h.appendTo(header))
    stateMachine.nodes.zipWithIndex.map((_, i) => renderColumn(cxt, i)).map(c => c.appendTo(body))
    stateMachine.edges.zipWithIndex.map((e, i) => renderTransition(cxt, nodeIdxMap, e, i)).map(r => r.appendTo(body))
    div.toVNode

  def renderState(cxt: RenderContext, state: State, idx: Int): VElement =
     val hDiv = Div("state-holder").css("width", width(cxt, 1))
     val div = Div("state selectable")
       .appendTo(hDiv)
       .css("width", s"${cxt.cellWidth - 10}px")
     // Start and Stop boxes are marked non-deletable and lack can-drag; History and untyped states
     // are draggable.
     state.stateType match
       case Some(Start) =>
         div.addClass("non-deletable-column start-state")
         buildIcon("fa-circle").appendTo(div)
         StateUI.render(div, cxt, state)
         hDiv
       case Some(Stop) =>
         div.addClass("non-deletable-column stop-state")
         buildIcon("fa-stop-circle").appendTo(div)
         StateUI.render(div, cxt, state)
         hDiv
       case Some(History) =>
         div.addClass("history-state")
         buildIcon("fa-pause-circle").appendTo(div)
         div.addClass("can-drag")
         StateUI.render(div, cxt, state)
         hDiv
       case None =>
         div.addClass("can-drag")
         StateUI.render(div, cxt, state)
         hDiv

  def buildIcon(clazz: String): VElement = Div(s"state-icon elx-icon fad $clazz")

  def renderColumn(cxt: RenderContext, idx: Int): VElement =
    val h = height(cxt, cxt.stateMachine.edges.size + 1)
    val column = Div("column")
      .css("left", width(cxt, idx))
      .css("width", width(cxt, 1))
      .css("height", h)
    Div("state-bar")
      .css("height", h)
      .appendTo(column)
    column

  def renderTransition(cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], state: Transition, idx: Int): VElement =
    // Row idx sits one cell lower than its index, e.g. idx 0 at 40px when cellHeight is 40.
    val row = Div("row")
      .css("top", height(cxt, idx + 1))
      .css("width", width(cxt, cxt.stateMachine.nodes.size))
      .css("height", height(cxt, 1))

    TransitionUI.render(row, cxt, nodeIdxMap, state)
    row

  def width(cxt: RenderContext, cols: Int): String = s"${cols * cxt.cellWidth}px"

  def height(cxt: RenderContext, rows: Int): String = s"${rows * cxt.cellHeight}px"
