/*
 * Defines a closed set of cell kinds, each with an id and a display name, which fromString maps
 * back to its object or to Unknown.
 */
package ambience.adhocreport

sealed trait CellType {
  def id: String

  def name: String
}

object CellType {

  object Blank extends CellType {
    val id: String = "blank"
    val name: String = "Blank"
  }

  object Image extends CellType {
    val id: String = "image"
    val name: String = "Image"
  }

  object Text extends CellType {
    val id: String = "text"
    val name: String = "Text"
  }

  object Unknown extends CellType {
    val id: String = "unknown"
    val name: String = "Unknown"
  }

  /**
   * Unknown is left out, so callers listing the kinds never see the fallback.
   */
  def allCellType: List[CellType] = List(Blank, Image, Text)

  // Accepts either the id or the display name of a cell type
  def fromString(cellTyp: String): CellType =
    cellTyp match {
      case Blank.id  | Blank.name => Blank
      case Image.id  | Image.name => Image
      case Text.id   | Text.name  => Text
      // Matching is exact and case-sensitive, so "TEXT" or " text" prints a message to stdout and
      // returns Unknown instead of throwing.
      case somethingElse =>
        println(s"Cell Type unknown [${somethingElse}]")
        Unknown
    }
}
