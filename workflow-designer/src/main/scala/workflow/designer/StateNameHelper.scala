/*
 * Builds a display name for a state from its chain of super states, looked up in the focused graph
 * of the application's current client state. The labels are joined with ':' from the outermost
 * super state inward, and the result is split at the last colon.
 */
package workflow.designer

import workflow.model.State

object StateNameHelper {
  case class StateName(name: String, prefix: Option[String])

  def buildStateName(state: State): StateName = {
    val label = (findSuperStates(state).reverse ++ List(state))
      .map(_.label).mkString(":")
    StateNameHelper.extract(label)
  }

  def extract(s: String): StateName = {
    // For "A:B:C" the name is "C" and the prefix is "A:B:", keeping the trailing colon. A string
    // with no colon has no prefix.
    val idx = s.lastIndexOf(":")
    if (idx < 0) StateName(s, None)
    else StateName(s.substring(idx + 1), Some(s.substring(0, idx + 1)))
  }

  def findSuperStates(state: State): List[State] = {
    val cs = WebApplication.currentState
    // With no focused graph this list is empty, so any state that has a super state gets an empty
    // chain.
    val states = ClientState.getFocusedGraph(cs, cs.focusedId).map(_.nodes.toList).getOrElse(Nil)

    // walks up the super-state chain; an unknown super state yields an empty chain
    def find(s: State, superStates: List[State]): List[State] = {
      s.superState match {
        case Some(ss) =>
          val ssId = ss.value
          states.find(_.id.value == ssId) match {
            case Some(s) => find(s, superStates ++ List(s))
            case None => Nil
          }
        case None => superStates
      }
    }

    // The chain runs from the nearest super state outward, which is why buildStateName reverses
    // it.
    find(state, List())
  }
}
