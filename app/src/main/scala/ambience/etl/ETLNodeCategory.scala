/*
 * Contract pairing a step category definition with a registration hook.
 */
package ambience.etl

trait ETLNodeCategory {
  def definition: ETLStepCategory

  def register(): Unit
}
