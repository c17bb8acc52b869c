/*
 * Builds the choice lists the property sheet offers and the JSON lenses it edits through.
 * Super-state choices come from the focused graph of the global client state. findLeafStates and
 * findStateDependents follow superState links so a state is never offered one of its own
 * descendants, which would form a cycle. LensUtil finds a node or edge by its integer id in a
 * graph's JSON.
 */
package workflow.designer.panels.propertysheet

import com.alvator.json.JsonLens
import brarotra.NodeId
import io.circe.Json
import monocle.Optional
import workflow.designer.ClientState
import workflow.designer.WebApplication
import workflow.model.{ETLChain, History, State}

import scala.annotation.tailrec

object Util {
  type Choices = List[(String, String)]

  def superStateChoices(state: State): Choices = {
    val cs = WebApplication.currentState
    val states = ClientState.getFocusedGraph(cs, cs.focusedId).map(_.nodes.toList).getOrElse(Nil)
    // deps holds the state and every state below it, so leaving them out keeps the chain acyclic;
    // the blank pair is placed first after sorting, as the no-super-state option.
    val deps = findStateDependents(state)
    ("" -> "") :: states.filter(s => regularState(s) && s.id != state.id && !deps.contains(s)).map(s => s.label -> s.id.toString).sortBy(_._1)
  }

  def regularState(s: State): Boolean = s.stateType match {
    case Some(History) => true
    case None => true
    case _ => false
  }

  // cannot create cycles
  def findStateDependents(toState: State): List[State] = {
    val cs = WebApplication.currentState
    val leafs = findLeafStates
    val states = ClientState.getFocusedGraph(cs, cs.focusedId).map(_.nodes.toList).getOrElse(Nil)

    // walks up the super state chain from a leaf, collecting states until toState is reached
    @tailrec
    def find(state: State, decendents: List[State]): List[State] = {
      // Reaching toState returns the path from the leaf up to it: leaf C under B under A, with
      // toState A, gives A, B, C. A chain that ends or names a missing id first yields Nil.
      if(state.id == toState.id) toState :: decendents
      else state.superState match {
        case None => Nil
        case Some(ssId) =>
          states.find(_.id == ssId.value) match {
            case None => Nil
            case Some(s) => find(s, state :: decendents)
          }
      }
    }

    val res = leafs.map(l => find(l, Nil))
    res.flatten.distinct
  }

  def findLeafStates: List[State] = {
    val cs = WebApplication.currentState
    val states = ClientState.getFocusedGraph(cs, cs.focusedId).map(_.nodes.toList).getOrElse(Nil).filter(_.superState.isDefined)
    // A leaf is a state with a superState whose id no other such state names as its superState.
    val leafs = states.map(s => NodeId(s.id)).diff(states.flatMap(_.superState))
    states.filter(s => leafs.contains(NodeId(s.id)))
  }

  /**
   * Unlike guardChainChoices, this list starts with a blank option.
   */
  def chainChoices(cs: List[ETLChain]): Choices = ("" -> "") :: cs.filter(_.chainType == ETLChain.Chain).sortBy(_.name).map(c => c.name -> c.name)

  def guardChainChoices(cs: List[ETLChain]): Choices = cs.filter(_.chainType == ETLChain.GuardChain).sortBy(_.name).map(c => c.name -> c.name)

  object LensUtil {
    val IdLens = JsonLens.root.id.int_
    val LabelLens = JsonLens.root.label.string

    def isId(id: Int, json: Json) = IdLens.getOption(json).contains(id)

    def stateLens(id: Int) = {
      def getNodeOption(id: Int, json: Json): Option[Json] = JsonLens.root.nodes.arr.getOption(json).flatMap { states =>
        states.find(json => isId(id, json))
      }

      def setNodeState(id: Int, newState: Json)(json: Json): Json = JsonLens.root.nodes.arr.modify { states =>
        states.map(state => if(isId(id, state)) newState else state)
      }(json)

      // The getter returns the first node whose id field equals id; the setter replaces every
      // matching node in the nodes array.
      JsonLens(Optional[Json, Json](getNodeOption(id, _))(newState => setNodeState(id, newState)))
    }

    def transitionLens(id: Int) = {
      def getEdgeOption(id: Int, json: Json): Option[Json] = JsonLens.root.edges.arr.getOption(json).flatMap { edges =>
        edges.find(json => isId(id, json))
      }

      def setEdgeState(id: Int, newState: Json)(json: Json): Json = JsonLens.root.edges.arr.modify { edges =>
        edges.map(edge => if(isId(id, edge)) newState else edge)
      }(json)

      // Works like stateLens, but over the edges array.
      JsonLens(Optional[Json, Json](getEdgeOption(id, _))(newState => setEdgeState(id, newState)))
    }
  }
}
