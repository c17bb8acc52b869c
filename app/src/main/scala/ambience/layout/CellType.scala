/*
 * A value class that gives a cell type string its own type.
 */
package ambience.layout

final case class CellType(value: String) extends AnyVal
