/*
 * Turns a virtual-DOM table element into a plain Table of rows and cells for PDF export. build
 * reads each direct tr child and makes a Cell from every td or th in it, taking spans from
 * attributes through optInt and text from all descendant text nodes through desc and text.
 */
package ambience.adhocreport.`export`.pdf

import com.alvator.vdom.{AttrKey, VElement, VText}

object TableStructure {

  final case class Table(rows: List[Row]) {
    override def toString: String =
      s"${rows.mkString("\n")}"
  }

  final case class Row(cells: List[Cell], cls: Set[String]) {
    override def toString: String =
      s"${cells.mkString(",")}"
  }

  final case class Cell(
    text: String,
    rowSpan: Int = 1,
    colSpan: Int = 1,
    classes: Set[String] = Set.empty) {
    override def toString: String =
      s"[$text ($rowSpan,$colSpan)]"
  }

  def build(q: VElement): Table = {
    // Only direct tr children are read, so rows wrapped in thead or tbody are not reached.
    val trs = q.children.collect {
      case e: VElement if e.tag == "tr" => e
    }.map { tr =>
      val cells = tr.children.collect {
        case e: VElement if e.tag == "td" || e.tag == "th" => e
      }.map { cell =>
        // A missing or non-numeric span, such as rowspan="x", falls back to 1.
        val rowSpan = optInt(cell.attributes.get(AttrKey("rowspan"))).getOrElse(1)
        val colSpan = optInt(cell.attributes.get(AttrKey("colspan"))).getOrElse(1)
        val text = this.text(cell)
        val cls = getClass(cell)
        Cell(
          text = text,
          rowSpan = rowSpan,
          colSpan = colSpan,
          classes = cls
        )
      }
      Row(
        cells = cells.toList,
        cls = getClass(tr)
      )
    }
    Table(trs.toList)
  }

  def text(cell: VElement): String =
    // Nodes are joined by single spaces, so A in a b element followed by B gives "A B".
    desc(cell).map(_.text).mkString(" ")

  // All text nodes below the element, in document order
  def desc(cell: VElement): List[VText] =
    cell.children.toList.flatMap {
      case e: VElement => desc(e)
      case t: VText => List(t)
      case _ => Nil
    }

  def optInt(s: Option[String]): Option[Int] =
    // toIntOption yields None for non-integers instead of throwing.
    s.flatMap(_.toIntOption)

  def getClass(elem: VElement): Set[String] =
    elem.attributes.getOrElse(AttrKey("class"), "").split(" ").toSet
}
