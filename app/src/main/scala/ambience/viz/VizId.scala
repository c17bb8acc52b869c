/*
 * Value class that gives ids their own type, so they cannot be confused with VizName or plain
 * strings.
 */
package ambience.viz

final case class VizId(value: String)   extends AnyVal
