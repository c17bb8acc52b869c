/*
 * Immutable record pairing a workflow identifier string with a display name string.
 */
package ambience.form

final case class WorkflowInfo(workflowId: String, name: String)
