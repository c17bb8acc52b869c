/*
 * Fills a state box with a fixed-size label holder, one line for the optional name prefix and one
 * for the rest, then marks the box when it is selected.
 */
package workflow.designer.render

import com.alvator.vdom.mutable.*
import workflow.designer.StateNameHelper
import workflow.model.State

import scala.scalajs.js.JSStringOps.*

object StateUI:
  import web.html.*
  def render(parent: VElement, cxt: RenderContext, state: State): Unit =
    // Label width is 18px under the cell, 8px under the box.
    val w = cxt.cellWidth - 18
    val holder = Div("state-label-holder").appendTo(parent)
      .css("height", s"${cxt.cellHeight}px")
      .css("width", s"${w}px")
    val stateName = StateNameHelper.buildStateName(state)
    stateName.prefix.foreach(s => Div("state-label").appendTo(holder).text(s).css("width", s"${w}px"))
    Div("state-label").appendTo(holder).text(stateName.remainder).css("width", s"${w}px")
    cxt.selectionInfo.selection match
      case Some(s: State) if s.id == state.id => parent.addClass("state-selected")
      case _ =>
