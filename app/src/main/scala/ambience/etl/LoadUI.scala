/*
 * Immutable wrapper around one ETLStepPosition, with case-class equality and copying.
 */
package ambience.etl

final case class LoadUI(stepPos: ETLStepPosition)
