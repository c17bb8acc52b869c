/*
 * Gives workflow instance identifier strings their own type through a value class.
 */
package workflow.model

final case class WorkflowInstanceId(value: String) extends AnyVal
