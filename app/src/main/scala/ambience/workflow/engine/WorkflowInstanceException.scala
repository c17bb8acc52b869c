/*
 * An exception whose only content is the message given to Exception.
 */
package ambience.workflow.engine

class WorkflowInstanceException(message: String) extends Exception(message) {}
