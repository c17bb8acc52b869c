/*
 * Value class that types a name string, so a VizId or plain string cannot be passed in its place.
 */
package ambience.viz

final case class VizName(value: String) extends AnyVal
