/*
 * Builds the rows of a drill-down HTML report table as mutable virtual-DOM elements: a title row,
 * column headers, data rows and a breadcrumb row. Data rows from toRow begin with a drill-down
 * cell whose data-path attribute holds the row's path as a JSON array. Breadcrumb entries carry
 * the path of the level above them for drilling up.
 */
package ambience.adhocreport.report.render.html.drilldown

import com.alvator.vdom.mutable.{Div, VElement}
import ambience.adhocreport.Model
import ambience.adhocreport.report.ReportUtil
import ambience.adhocreport.report.render.ReportRenderer.*
import ambience.adhocreport.report.render.html.rowrec.RowRec
import ambience.adhocreport.report.Path2
import ambience.adhocreport.report.render.html.LayoutHelper
import ambience.adhocreport.BlankNullEntity
import io.circe.Json

object DrillDownLayout extends LayoutHelper:

  def buildTitleRow(reportTitle: String, colspan: Int): VElement = {
    val td = TD().text(reportTitle).attr("colspan", colspan.toString)
    buildTR(td).addClass("report-title")
  }

  def buildFieldColumnHeader(context: RenderContext): VElement = buildColumnHeader(context.fields, context)
  def buildColumnHeader(context: RenderContext): VElement = {
    // The number of path values drilled into picks the next group level. For example, a path of
    // two values shows groups(2) before the fields, and past the last group lift yields None, so
    // only the fields remain.
    val groupIdx = context.drillDownPath.values.length
    val columnHeader = context.groups.lift(groupIdx).toList ++ context.fields
    buildColumnHeader(columnHeader, context)
  }
  def buildColumnHeaderGroupNoField(context: RenderContext): VElement = {
    // grouping without field
    val columnHeader = context.groups.lastOption.toList
    buildColumnHeader(columnHeader, context)
  }

  def toRow(rec: RowRec, idx: Int): VElement = {
    val cells = buildFirstCell(rec) +: rec.fieldCells.map(buildCell)
    buildTR(cells*).addClass(rowStripeClass(idx))
  }

  def toRow2(rec: RowRec, idx: Int): VElement = {
    // Unlike toRow, this row has no leading drill-down cell.
    val cells = rec.fieldCells.map(buildCell)
    buildTR(cells*).addClass(rowStripeClass(idx))
  }

  def buildFirstCell(rec: RowRec): VElement = {
    // The group cell for the current depth is at path length minus one. An empty path gives index
    // -1, so lift returns None and the cell is empty.
    rec.groupCells.lift(rec.path.length - 1) match
      case Some(groupCell) =>
        val text = rec.path.lastOpt.map(jsonToString).getOrElse("")
        val td = TD(s"drill-down ${alignClass(groupCell.align)}")
        // Quotes are escaped so that the JSON array can sit inside the attribute value.
        val pathStr = Json.arr(rec.path.values*).noSpaces.replace("\"", "&quot;")
        td.text(text).attr("data-path", pathStr)
      case None => TD()
  }

  def buildBreadcrumbRow(path: Model.Path, colspan: Int): VElement = {
    // A value is swapped for the result of jsonToUCodeJsonOpt when it gives one, and is otherwise
    // kept.
    val values2 = path.values.map(v => BlankNullEntity.jsonToUCodeJsonOpt(v).getOrElse(v))
    val path2 = Model.Path(values2)
    // Prepending "Report" means the list always has a last element. Each earlier entry becomes a
    // drill-up crumb and the last is plain text. For example, path [A, B] gives Report (path []),
    // A (path [A]) and then B.
    val titleDivs: List[VElement] = Json.fromString("Report") :: path2.values match
      case lsJson :+ lastJson =>
        val bodDivs = lsJson.zipWithIndex.flatMap((json, i) => breadcrumbDivs(json, Model.Path(path2.values.take(i))))
        val text = jsonToString(lastJson)
        bodDivs :+ buildTitleDiv(text)
      case _ =>  Nil
    val td = TD().attr("colspan", colspan.toString).addClass("breadcrumb-cell")
    titleDivs.foreach(_.appendTo(td))
    buildTR(td).addClass("breadcrumb-holder")
  }

  def buildTitleDiv(text: String): VElement =
    Div.text(text).css("display", "inline-block")

  private def breadcrumbDivs(json: Json, path: Model.Path): List[VElement] = {
    val title = buildTitleDiv(jsonToString(json))
      .addClass("drill-up")
      .attr("data-path", Path2.toJsonPath(path))
    // The icon span goes inside the crumb's div, and a ":" separator follows each crumb.
    Span().addClass(s"elx-icon fad fa-arrow-turn-up").appendTo(title)
    List(title, buildTitleDiv(":"))
  }

  private def jsonToString(json: Json): String = ReportUtil.extractString(json)
