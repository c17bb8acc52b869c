/*
 * JSON codecs and the two graph element types of a state machine, states as nodes and transitions
 * as edges, both marked as selectable. Each companion derives its codec and then strips selected
 * optional keys when they are null. The StateType codecs must be in scope before the State codec
 * is derived, because State holds a StateType field.
 */
package workflow.model

import brarotra.{Edge, Node, NodeId}
import io.circe.*
import io.circe.derivation.*
import workflow.model.engine.DeferredEvent

sealed trait Selectable

sealed trait StateType
object State {
  implicit val d1: Decoder[StateType] = ConfiguredDecoder.derived[StateType](using Configuration.default)
  implicit val e1: Encoder[StateType] = ConfiguredEncoder.derived[StateType](using Configuration.default)
  
  implicit val decode: Decoder[State] = ConfiguredDecoder.derived[State](using Configuration.default)
  // optional fields that are null are left out of the output
  implicit val encode: Encoder[State] = ConfiguredEncoder.derived[State](using Configuration.default).mapJsonObject(obj =>
    obj.filter((s, json) => s match {
      // Only listed keys are removed, so an unset stateType or superState is still written out as
      // null.
      case "onEntry" => !json.isNull
      case "onExit" => !json.isNull
      case "isDeletable" => !json.isNull
      case "onAfter" => !json.isNull
      case _ => true
    })
  )
}
/**
 * Every field except id and label defaults to None, so decoding also accepts objects that carry
 * only those two keys.
 */
final case class State(id: NodeId, label: String, stateType: Option[StateType] = None, onEntry: Option[Action] = None, 
  onExit: Option[Action] = None, onAfter: Option[DeferredEvent] = None, superState: Option[NodeId] = None) extends Node with Selectable

case object Start extends StateType
case object Stop extends StateType
case object History extends StateType

object Transition {
  implicit val decode: Decoder[Transition] = ConfiguredDecoder.derived[Transition](using Configuration.default)
  // optional fields that are null are left out of the output
  implicit val encode: Encoder[Transition] = ConfiguredEncoder.derived[Transition](using Configuration.default).mapJsonObject(obj =>
    obj.filter((s, json) => s match {
      case "guard" => !json.isNull
      case "event" => !json.isNull
      case "onTransition" => !json.isNull
      case _ => true
    })
  )

  /**
   * Returns true when any of label, guard, event or onTransition differ; id, from and to are not
   * compared.
   */
  def canCoalesce(t1: Transition, t2: Transition): Boolean = {
    t1.label != t2.label || t1.guard != t2.guard || t1.event != t2.event || t1.onTransition != t2.onTransition
  }
}
final case class Transition(id: TransitionId, from: NodeId, to: NodeId, label: String, guard: Option[Condition] = None, 
  event: Option[EventName] = None, onTransition: Option[Action] = None) extends Edge with Selectable
