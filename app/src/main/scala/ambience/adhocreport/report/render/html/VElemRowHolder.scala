/*
 * Collects the rendered rows for one report page in the order they are added, then wraps them in a
 * single table node. It also remembers the type, sort level and path of the last record passed to
 * setPreviousRecInfo, so callers can compare the next row against it. Until that first call, these
 * hold RowType.First, an empty path and 0.
 */
package ambience.adhocreport.report.render.html

import ambience.adhocreport.Model.Path
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.render.html.rowrec.RowRec
import ambience.adhocreport.report.stream.RowType
import ambience.adhocreport.report.stream.RowType.RowType
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.VElement

import scala.collection.mutable.ListBuffer

/*
  Holds the VElement rows.
 */
class VElemRowHolder(pageInfo: PageInfo) {

  private val elems = ListBuffer[VElement]()

  private var prevType: RowType = RowType.First
  private var prevPath = Path(Nil)
  private var prevSortLevel = 0

  def addRow(row: VElement): Unit = {
    elems addOne row
  }

  def addRows(rows: List[VElement]): Unit = {
    elems addAll rows
  }

  def setPreviousRecInfo(rec: RowRec): Unit = {
    prevType = rec.rType
    prevSortLevel = rec.sortLevel
    prevPath = rec.path
  }

  def getPrevType: RowType = prevType

  def getPrevSortLevel: Int = prevSortLevel

  def getPrevPath: Path = prevPath

  /**
   * The rendered table carries the total page count and total row count from pageInfo as data
   * attributes.
   */
  def toTable: VNode = {
    val table = VElement("table", "adhoc-report-table")
    table.attr("id", "adhoc-report-table")
    table.attr("data-total-page", String.valueOf(pageInfo.totalPage))
    table.attr("data-total-row", String.valueOf(pageInfo.totalRow))

    elems.foreach(_.appendTo(table))
    table.toVNode
  }

  /**
   * Counts only the rows held here, not the total in pageInfo.
   */
  def totalRows: Int = elems.length
}
