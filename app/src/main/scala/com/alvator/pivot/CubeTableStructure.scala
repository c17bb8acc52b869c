/*
 * Builds the pivot's HTML table from a CubeTable by turning each axis's fields into lines, pairing
 * lines with measures into entries, and merging equal adjacent header cells into spanning cells.
 * Column header rows are written first, then one row per row entry: its row headers followed by
 * one value cell per column entry. Each value cell is asked of the cube while it is built. The
 * single `flush` at the end sends every value the tuple space lacked in one batch.
 */
package com.alvator.pivot

import com.alvator.coredata.Data.Field
import com.alvator.vdom.mutable.{VElement, VText}
import io.circe.Json

/**
 * Lays a cube out as an HTML table: column headers on top, row headers on the left, one value cell
 * for each (row line, column line, measure). Each axis is the tree of its fields' values walked depth
 * first, with a total line per group (before or after its members) and a grand total line for the
 * root. Rows are the direct children of the returned table element.
 *
 * `substitutionMap` translates the fixed labels ("Total").
 */
class CubeTableStructure(cube: CubeTable, substitutionMap: Map[String, String]) {
  import CubeTableStructure._

  private val options = cube.tableOptions

  def translate(key: String): String = substitutionMap.getOrElse(key, key)

  def buildTable(): VElement = {
    val rowOpts = options.rows
    val colOpts = options.cols
    // With no measures there is still one entry per line, but its value cells get no measure and
    // stay empty.
    val measures = cube.cubeMeasures.map(Some(_)) match {
      case Nil => List(None)
      case ms  => ms
    }

    val rowLines = lines(cube.rowFields, rowOpts.enforceRowHierarchy, rowOpts.showRowRoot, rowOpts.showRowTotals,
      rowOpts.showRowTotalsBefore)
    val colLines = lines(cube.columnFields, colOpts.enforceColumnHierarchy, colOpts.showColumnRoot,
      colOpts.showColumnTotals, colOpts.showColumnTotalsBefore)

    // The measures multiply the rows or the columns, never both; with two row lines and three
    // measures vertical, there are six row entries.
    val rowEntries = if (options.measuresVertical) for (l <- rowLines; m <- measures) yield Entry(l, m)
                     else rowLines.map(Entry(_, None))
    val colEntries = if (options.measuresVertical) colLines.map(Entry(_, None))
                     else for (l <- colLines; m <- measures) yield Entry(l, m)

    val measureLevel = options.showMeasureLabels && cube.cubeMeasures.nonEmpty
    val rowAxis = Axis(cube.rowFields, rowOpts.flattenRowHeaders, rowOpts.rowRootLabel, rowOpts.rowTotalLabel,
      measureLevel && options.measuresVertical, " ")
    val colAxis = Axis(cube.columnFields, colOpts.flattenColumnHeaders, colOpts.columnRootLabel,
      colOpts.columnTotalLabel, measureLevel && !options.measuresVertical, " / ")

    val table = VElement("table", "elx-cube")

    // Column headers
    val colLevels = colAxis.levelCount
    val rowLevels = rowAxis.levelCount
    val rowLabels = rowOpts.showRowLabels && cube.rowFields.nonEmpty
    for (k <- 0 until colLevels) {
      val tr = VElement("tr")
      // When row labels are shown they fill the last column header row, so the corner only covers
      // the rows above it. With one column level and row labels, there is no corner cell.
      if (k == 0 && (!rowLabels || colLevels > 1))
        tr.append(header("th", "elx-cube-corner", "", if (rowLabels) colLevels - 1 else colLevels, rowLevels))
      if (rowLabels && k == colLevels - 1)
        rowAxis.fieldLabels(rowOpts.rowAliasMap).foreach(label => tr.append(header("th", "elx-cube-rh elx-cube-label", label, 1, 1)))
      // A column header spans `depth` rows downward and `length` columns across; None marks a slot
      // that a cell above already covers.
      runs(colEntries.map(colAxis.cell(k, _))).foreach {
        case (Some(c), length) => tr.append(header("th", "elx-cube-ch" + c.cls, c.text, c.depth, length))
        case (None, _)         =>
      }
      table.append(tr)
    }

    // Row headers and values
    val rowRuns = (0 until rowLevels).map(k => startsOf(runs(rowEntries.map(rowAxis.cell(k, _)))))
    rowEntries.zipWithIndex.foreach { case (re, i) =>
      val tr = VElement("tr")
      for (k <- 0 until rowLevels)
        rowRuns(k).get(i).foreach {
          case (Some(c), length) => tr.append(header("th", "elx-cube-rh" + c.cls, c.text, length, c.depth))
          case (None, _)         =>
        }
      colEntries.foreach { ce =>
        val td = VElement("td")
        // The measure comes from the row entry when measures are vertical, else from the column
        // entry. The cell's constraints join the row and column paths.
        re.measure.orElse(ce.measure).foreach { m =>
          cube.requestCell(td, m, Constraints(re.line.path ++ ce.line.path))
        }
        if (re.line.total || ce.line.total) td.addClass("elx-cube-total")
        tr.append(td)
      }
      table.append(tr)
    }

    // Must follow every `requestCell`, or the cells queued as waiting are never filled.
    cube.flush()
    table
  }

  /** The lines of one axis, walking the value tree of `fields` depth first. */
  def lines(fields: List[Field], enforce: Boolean, showRoot: Boolean, showTotals: Boolean,
            totalsBefore: Boolean): List[Line] = {
    def walk(path: List[Constraint], rest: List[Field]): List[Line] = rest match {
      case Nil => List(Line(path, total = false))
      case f :: more =>
        val values = cube.children(f, Constraints(path), enforce)
        val members = values.flatMap(v => walk(path :+ Constraint(f, v), more))
        // For fields [A, B] with totals before, this yields the root total, A=a1 total, (a1,b1),
        // (a1,b2), A=a2 total, and so on. Leaf lines never get a total; an axis with no fields has
        // one non-total line with an empty path.
        val withTotal =
          if (path.isEmpty) showRoot
          else showTotals && !(options.collapseSingleLeafTotals && values.size == 1)
        if (!withTotal) members
        else if (totalsBefore) Line(path, total = true) :: members
        else members :+ Line(path, total = true)
    }
    walk(Nil, fields)
  }

  private case class Axis(fields: List[Field], flatten: Boolean, rootLabel: String, totalLabel: Option[String],
                          measureLevel: Boolean, joiner: String) {
    /**
     * A flattened axis, or one with no fields, puts all its header text in one level.
     */
    val lineLevels: Int = if (flatten || fields.isEmpty) 1 else fields.size
    val levelCount: Int = lineLevels + (if (measureLevel) 1 else 0)

    def fieldLabels(aliases: Map[String, String]): List[String] = {
      val names = fields.map(f => aliases.getOrElse(f.name, f.name))
      (if (flatten) List(names.mkString(" / ")) else names) ++ (if (measureLevel) List("") else Nil)
    }

    def totalText(path: List[Constraint]): String =
      if (path.isEmpty) rootLabel else totalLabel.getOrElse(translate("Total"))

    /** The header cell of an entry at a level, None where a cell spanning from above covers it. */
    def cell(k: Int, e: Entry): Option[HeaderCell] = {
      val path = e.line.path
      val totalCls = if (e.line.total) " elx-cube-total" else ""
      if (k >= lineLevels)
        e.measure.map(m => HeaderCell(("m", e.line, m.key), m.displayLabel, 1, ""))
      else if (flatten || fields.isEmpty) {
        // Rows indent each deeper line by two non-breaking spaces and join values with a space.
        // Columns join values with " / " and show only the total label on a total line.
        val text =
          if (path.isEmpty) totalText(path)
          else if (joiner == " ") ("\u00a0\u00a0" * (path.size - 1)) +
            (path.map(c => valueText(c.value)) ++ (if (e.line.total) List(totalText(path)) else Nil)).mkString(joiner)
          else if (e.line.total) totalText(path)
          else path.map(c => valueText(c.value)).mkString(joiner)
        Some(HeaderCell(("l", e.line), text, 1, totalCls))
      }
      else if (k < path.size)
        // Keyed by the path prefix, so consecutive entries under the same value merge into one
        // spanning cell.
        Some(HeaderCell(("v", path.take(k + 1)), valueText(path(k).value), 1, ""))
      else if (e.line.total && k == path.size)
        // A total line's label fills its own level and every deeper one, since it has no values
        // there.
        Some(HeaderCell(("t", path), totalText(path), lineLevels - k, totalCls))
      else None
    }
  }

  private def header(tag: String, cls: String, text: String, rowSpan: Int, colSpan: Int): VElement = {
    val e = VElement(tag, cls)
    if (rowSpan > 1) e.attr("rowspan", rowSpan.toString)
    if (colSpan > 1) e.attr("colspan", colSpan.toString)
    e.append(VText(text))
  }
}

object CubeTableStructure {

  final case class Line(path: List[Constraint], total: Boolean)

  final case class Entry(line: Line, measure: Option[Measure])

  final case class HeaderCell(key: Any, text: String, depth: Int, cls: String)

  /**
   * Strings appear unquoted; other values appear as compact JSON, so 2024 shows as 2024.
   */
  def valueText(json: Json): String = json.asString.getOrElse(json.noSpaces)

  /** Consecutive cells with the same key form one run (one spanning cell). */
  def runs(cells: List[Option[HeaderCell]]): List[(Option[HeaderCell], Int)] =
    // Only Some cells with equal keys merge: keys [a1, a1, a2] give [(a1, 2), (a2, 1)], while each
    // None stays a run of 1.
    cells.foldLeft(List.empty[(Option[HeaderCell], Int)]) {
      case ((Some(prev), n) :: done, Some(c)) if prev.key == c.key => (Some(prev), n + 1) :: done
      case (acc, c)                                                 => (c, 1) :: acc
    }.reverse

  /** The runs by the index of the entry they start at. */
  def startsOf(rs: List[(Option[HeaderCell], Int)]): Map[Int, (Option[HeaderCell], Int)] =
    // Runs [(a1, 2), (a2, 1)] give {0 -> a1 run, 2 -> a2 run}.
    rs.foldLeft((0, Map.empty[Int, (Option[HeaderCell], Int)])) { case ((i, m), r) => (i + r._2, m + (i -> r)) }._2
}
