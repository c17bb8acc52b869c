/*
 * Turns a virtual-DOM table element into plain Table, Row and Cell values. build reads the
 * element's direct tr children and their td or th cells, taking span attributes, class names and
 * the joined text of all nested text nodes.
 */
package ambience.dashboard.view.pivot.table

import com.alvator.vdom.{AttrKey, VElement, VText}

object TableStructure {

  final case class Table(rows: List[Row]) {

    override def toString: String = rows.mkString("\n")
  }

  final case class Row(cells: List[Cell]) {

    override def toString: String = cells.mkString(",")
  }

  final case class Cell(text: String, rowSpan: Int = 1, colSpan: Int = 1, classes: Set[String] = Set.empty) {

    override def toString = s"[$text ($rowSpan,$colSpan)]"
  }

  def build(q: VElement): Table = {
    // Only direct tr children are read, so rows wrapped in a tbody or thead element are not found.
    val trs = q.children.collect { case e: VElement if e.tag == "tr" => e } map { tr =>

      val cells = tr.children.collect { case e: VElement if e.tag == "td" || e.tag == "th" => e } map { cell =>
        val rowSpan = optInt(cell.attributes.get(AttrKey("rowspan"))).getOrElse(1)
        val colSpan = optInt(cell.attributes.get(AttrKey("colspan"))).getOrElse(1)
        val txt = text(cell)
        // A missing class attribute still gives a set holding one empty string.
        val cls = cell.attributes.getOrElse(AttrKey("class"), "").split(" ").toSet
        Cell(txt, rowSpan, colSpan, cls)
      }

      Row(cells.toList)
    }
    Table(trs.toList)
  }

  def text(cell: VElement): String = desc(cell).map(_.text).mkString(" ")

  /**
   * Depth-first, in document order; children that are neither elements nor text are dropped.
   */
  def desc(cell: VElement): List[VText] = cell.children.toList flatMap {
    case e: VElement => desc(e)
    case t: VText => List(t)
    case _ => Nil
  }

  /**
   * A missing or non-numeric value gives None, which build turns into a span of 1.
   */
  def optInt(s: Option[String]): Option[Int] = s flatMap { s => s.toIntOption }
}
