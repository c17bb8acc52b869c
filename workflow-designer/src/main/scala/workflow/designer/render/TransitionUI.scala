/*
 * Renders one state-machine transition as virtual DOM elements on a column grid, where nodeIdxMap
 * gives each node's column and each column is cellWidth pixels wide. render marks the selected
 * transition, then hands it to renderSelf if it loops back to its own node, or to renderLine
 * otherwise. Both draw a label, a line and an arrow placed at column centres. They then add one
 * draggable handle per node column, with from/to classes on the handles at the transition's ends.
 * label adds guard details in brackets to the transition's label.
 */
package workflow.designer.render

import com.alvator.vdom.mutable._
import brarotra.NodeId
import workflow.model._

object TransitionUI {

  def render(parent: VElement, cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], transition: Transition): Unit = {

    // This is true only when the current selection is a Transition with the same id; in that case
    // it also adds the selected class to parent as a side effect.
    val isSelected =
      cxt.selectionInfo.selection match {
        case Some(t: Transition) =>
          if (t.id == transition.id) {
            parent.addClass("transition-selected")
            true
          }
          else false
        case _ => false
      }

    if (transition.from == transition.to)
      renderSelf(parent, cxt, nodeIdxMap, isSelected, transition )
    else
      renderLine(parent, cxt, nodeIdxMap, isSelected, transition: Transition)
  }

  def renderLine(parent: VElement, cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], isSelected: Boolean, transition: Transition): Unit = {
    def line(isRight: Boolean, from: Int, to: Int) =
    {
      // Here from is the smaller column index. Example: cellWidth 100, from 1, to 3 gives left 50
      // + 100 = 150 and width 200, so the line spans column centre 1 to column centre 3.
      val left = cxt.cellWidth / 2 + cxt.cellWidth * from
      val width = cxt.cellWidth * (to - from)
      val line =
        Div("transition-label selectable")
          .css(Map("width" -> (width + "px"), "left" -> (left + "px"))).appendTo(parent)

      Span("transition-text").text(label(transition)).appendTo(line)

      val div2 =
        Div("transition-line  selectable")
          .css(Map("width" -> (width + "px"), "left" -> (left + "px"))).appendTo(parent)

      val arrowClass = if (isRight) "arrow-right" else "arrow-left"
      // A right-pointing arrow sits at the line's right end and a left-pointing one at its left
      // end.
      val aLeft = if (isRight) left + width else left
      val arrow =
        Div(s"transition-line-arrow $arrowClass")
          .css("left", aLeft + "px").appendTo(parent)

      if (isSelected) {
        div2.addClass("transition-line-selected")
        arrow.addClass("transition-arrow-selected")
      }

      // The indices were put in ascending order for layout, so they are swapped back here so the
      // from/to handles match the transition's real direction.
      val (f, t) = if (isRight) (from, to) else (to, from)
      addLineDraggables(parent, cxt, nodeIdxMap, f, t)
    }

    val fromIdx = nodeIdxMap.get(NodeId(transition.from))
    val toIdx = nodeIdxMap.get(NodeId(transition.to))

    (fromIdx, toIdx) match {
      case (Some(f), Some(t)) =>
        // For a leftward transition, the indices are passed swapped so line always gets from < to
        // and a positive width.
        if (f < t)
          line(isRight = true, f, t)
        else
          line(isRight = false, t, f)
      // If either node has no column, nothing is drawn and only a message is printed.
      case _ =>
        println(s"To and From States not found from:$fromIdx, to:$toIdx")
    }
  }

  def addLineDraggables(parent: VElement, cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], from: Int, to: Int): Unit = {

    // The map is inverted so each column index can be turned back into the node id stored on its
    // handle.
    val nodeIdByIdxMap = nodeIdxMap.map(_.swap)
    val cssMap = Map(
      "margin-left" -> "-10px",
      "top" -> "50%",
      "margin-top" -> "-10px"
    )

    // One handle is made per node column, from 0 to nodeCnt - 1. A column with no node in the
    // inverted map gets data-nodeId "0".
    val nodeCnt = cxt.stateMachine.nodes.size
    val leftOfset = cxt.cellWidth / 2
    var i = 0
    while (i < nodeCnt) {
      val left = leftOfset + cxt.cellWidth * i
      val nodeId = nodeIdByIdxMap.get(i).map(_.value).getOrElse(0)
      val div =
        Div("transition-draggable")
          .attr("data-nodeId", String.valueOf(nodeId))
          .appendTo(parent)
          .css(cssMap ++ Map("left" -> (left + "px"))
          )

      if (i == from)
        div.addClass("from can-drag selectable")
      if (i == to)
        div.addClass("to can-drag selectable")

      i += 1
    }

  }

  def renderSelf(parent: VElement, cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], isSelected: Boolean, transition: Transition): Unit = {
    val fromIdx = nodeIdxMap.get(NodeId(transition.from))

    fromIdx match {
      case Some(f) =>
        val left = cxt.cellWidth / 2 + cxt.cellWidth * f
        // The loop line is 45% of a cell wide; for example, cellWidth 100 gives 45.0 px.
        val lineWidth = cxt.cellWidth / 2 * 0.9
        val line =
          Div("transition-line-self selectable")
            .css(Map("width" -> (lineWidth + "px"), "left" -> (left + "px")))
            .appendTo(parent)

        val arrow =
          Div("transition-self-arrow arrow-left")
            .css(Map("left" -> (left + "px")))
            .appendTo(parent)

        val d =
          Div("transition-label transition-label-self")
             .css("left", left+"px")
                 .appendTo(parent)
        Span("transition-text").text(label(transition)).appendTo(d)

        if (isSelected) {
          line.addClass("transition-self-selected")
          arrow.addClass("transition-self-selected")
        }

        addSelfDraggables(parent, cxt, nodeIdxMap, f, transition)
      case _ =>
        println(s"States not found from:$fromIdx")
    }
  }

  /**
   * Example: label "go" with an ETLChainCondition whose chainName is "x" gives "go [x]". A missing
   * guard or any other guard type gives just the label.
   */
  def label(transition: Transition): String = transition.guard.map {
    case c: ETLChainCondition      => transition.label + " [" + c.chainName + "]"
    case c: WorkflowStateCondition => transition.label + " [" + c.name + "=" + c.nodeLabel + "]"
    case _ => transition.label
  }.getOrElse(transition.label)

  def addSelfDraggables(parent: VElement, cxt: RenderContext, nodeIdxMap: Map[NodeId, Int], idx: Int, transition: Transition): Unit = {

    val nodeIdByIdxMap = nodeIdxMap.map(_.swap)
    val cssMap = Map(
      "margin-left" -> "-10px",
      "margin-top" -> "-10px"
    )

    val nodeCnt = cxt.stateMachine.nodes.size
    val leftOfset = cxt.cellWidth / 2
    var i = 0

    // Puts both ends of the loop at the same column, stacked vertically, with the from handle at
    // 40% and the to handle at 90% of the height.
    def addSelf(left: Int, nodeId: Int): Unit = {
      val nodeId = nodeIdByIdxMap.get(idx).map(_.value.toString).getOrElse("")
      Div("transition-draggable self from can-drag selectable")
        .attr("data-nodeId", String.valueOf(nodeId))
        .appendTo(parent)
        .css(cssMap ++ Map("left" -> (left + "px"), "top" -> "40%")
        )

      Div("transition-draggable self to can-drag selectable")
        .attr("data-nodeId", String.valueOf(nodeId))
        .appendTo(parent)
        .css(cssMap ++ Map("left" -> (left + "px"), "top" -> "90%")
        )

    }

    while (i < nodeCnt) {
      val nodeId = nodeIdByIdxMap.get(i).map(_.value).getOrElse(0)
      val left = leftOfset + cxt.cellWidth * i
      // Only the looped node's column gets the from/to pair; every other column gets a plain
      // handle centred at 50%.
      if (i == idx) {
        addSelf(left, nodeId)
      } else {
        Div("transition-draggable")
          .attr("data-nodeId", String.valueOf(nodeId))
          .appendTo(parent)
          .css(cssMap ++ Map("left" -> (left + "px"), "top" -> "50%")
          )
      }

      i += 1
    }
  }
}
