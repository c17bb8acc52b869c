/*
 * Turns a workflow graph into a flat list of per-state summaries, keeping only ETL chain actions
 * and only transitions that carry a guard or such an action.
 */
package workflow.designer

import brarotra.Graph
import brarotra.NodeId
import workflow.model._

object ExplainHelper {
  def build(graph: Graph[workflow.model.State, workflow.model.Transition]): Seq[ExplainHelper.State] = {
    graph.nodes.map { n =>
      // Evaluates outgoingEdges for this node against the graph and keeps only the result value.
      val transitions = WorkflowHelper.IT.outgoingEdges(n.id).runA(graph).value
      // A transition with no guard whose action is not an ETL chain ends up with both fields empty
      // and is dropped.
      val ts = transitions
        .map { t =>
          Transition(
            t.id,
            t.label,
            t.guard,
            t.onTransition.collect { case sc: ETLChainAction => sc }
          )
        }
        .filter(t => t.onTransition.isDefined || t.guard.isDefined)

      State(
        n.id,
        n.label,
        n.onEntry.collect { case sc: ETLChainAction => sc },
        n.onExit.collect { case sc: ETLChainAction => sc },
        ts
      )
    }
  }

  case class State(id: NodeId,
                   label: String,
                   onEntry: Option[ETLChainAction],
                   onExit: Option[ETLChainAction],
                   transitions: Seq[Transition])

  case class Transition(id: TransitionId,
                        label: String,
                        guard: Option[Condition] = None,
                        onTransition: Option[ETLChainAction] = None)
}
