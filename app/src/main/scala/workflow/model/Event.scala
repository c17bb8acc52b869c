package workflow.model

/**
 * Representation of some external action that a state machine can react upon
 */
final case class Event(
  stateMachineId: StateMachineId,
  name: EventName
)
