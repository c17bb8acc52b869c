/*
 * Bundles the graph, current selection, scroll flag, font size and pixel cell dimensions used when
 * rendering.
 */
package workflow.designer.render

import brarotra.Graph
import workflow.designer.SelectionInfo
import workflow.model.{State, Transition}

case class RenderContext(stateMachine: Graph[State, Transition], selectionInfo: SelectionInfo, noScrollTo: Boolean,
                         fontSize: String, cellWidth: Int, cellHeight: Int)
