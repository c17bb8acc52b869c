/*
 * Sealed trait plus its sole instance, the Done object, form a one-valued completion marker.
 */
package ambience.datablend

sealed trait Done
case object Done extends Done
