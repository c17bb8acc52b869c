/*
 * Pairs an action string with the Running value it applies to.
 */
package ambience.etl

case class RunningMessage(action: String, running: Running)
