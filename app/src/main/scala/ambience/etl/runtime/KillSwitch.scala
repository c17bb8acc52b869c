/*
 * An abstraction with one method, shutdown; what it stops is left to the implementations.
 */
package ambience.etl.runtime

trait KillSwitch {
	def shutdown(): Unit
}
