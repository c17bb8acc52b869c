/*
 * Immutable workflow record grouping its identity, owner, database, collection, chainset reference
 * and state machines.
 */
package workflow.model

/**
 * Case class equality compares all seven fields, and the stateMachines comparison is
 * order-sensitive.
 */
final case class Workflow(
                          _id: WorkflowId, name: WorkflowName, owner: String, database: WorkflowInstanceDB,
                          collection: WorkflowInstanceCollection, chainsetId: WorkflowChainsetId, stateMachines: List[StateMachine]
                         )
