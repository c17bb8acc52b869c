/*
 * Builds MongoDB aggregation stages and the HTML table for a drill-down report, picking among
 * three table kinds by comparing the drill-down path length with the number of groups. buildAgg
 * makes this choice from the request, and buildReport makes it again from the render context. Each
 * table builder turns the documents into RowRecs with RowRecBuilder and filters them by row type,
 * and sometimes by level. It then turns them into table rows with DrillDownLayout helpers and
 * appends hidden style-reference rows before VElemRowHolder assembles the table. Export and
 * long-text pipelines are always empty.
 */
package ambience.adhocreport.report.render.html.drilldown

import ambience.adhocreport.Model
import ambience.adhocreport.Model.{ExportType, ReportRequest}
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.drilldown.DrillDownAgg.*
import ambience.adhocreport.report.render.html.rowrec.{RowRec, RowRecBuilder}
import ambience.adhocreport.report.render.html.{ReportBuilder, VElemRowHolder}
import ambience.adhocreport.report.stream.RowType.{AllFooter, AllHeader, Footer, Header, Row}
import ambience.adhocreport.report.render.html.drilldown.DrillDownLayout.*
import ambience.adhocreport.report.render.html.rowrec.RecCell
import com.alvator.coredata.Data.Schema
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.{TD, VElement}
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document

/**
  * Produces the drill-down Html report.
  * Does not support export of long text to separate file.
  */
object DrillDownReport extends ReportBuilder:
  /**
   * Which table the current drill-down position shows: the top-level group list, an intermediate
   * group level, or the field rows of the deepest group.
   */
  sealed trait TableType
  case object MainTable extends TableType
  case object GroupTable extends TableType
  case object FieldTable extends TableType

  /**
   * An empty path gives the main table, a path shorter than the group list gives a group table,
   * and anything else gives a field table. For example, with 3 groups, path length 0 gives
   * MainTable, 2 gives GroupTable, and 3 or more gives FieldTable.
   */
  def getTableType(pathLength: Int, groupLength: Int): TableType =
    if pathLength == 0 then MainTable
    else if pathLength < groupLength then GroupTable else FieldTable

  override def buildAgg(request: ReportRequest,
                        pageInfo: PageInfo, schema: Schema): List[Bson] =
    (request.groups.nonEmpty, request.fields.nonEmpty) match
    // With neither groups nor fields there is nothing to query, so no stages are returned.
    case (false, false) => Nil
    // Fields without groups go straight to the flat field pipeline, and the drill-down path is not
    // consulted.
    case (false, true) => fieldNoGroupAgg(request)
    case (true, _) =>
      getTableType(request.drillDownPath.length, request.groups.length) match
      case MainTable => mainTable(request)
      case GroupTable => groupTable(request, schema)
      case FieldTable => fieldTable(request, schema)

  private def fieldNoGroupAgg(request: ReportRequest) =
    // Each filter from paginationAgg is wrapped as a $match stage, so it runs before the field
    // sort stage that is appended after it.
    val matchAgg = paginationAgg(request).map(org.mongodb.scala.model.Aggregates.`match`).toList
    matchAgg :+ fieldSortAgg (request)

  /**
   * Export is not supported by this builder, so it yields no stages.
   */
  override def buildAggExport(request: ReportRequest, exportType: ExportType): List[Bson] = Nil

  override def buildReport(docs: List[Document],
                           renderCxt: RenderContext): VNode =
    (renderCxt.groups.nonEmpty, renderCxt.fields.nonEmpty) match
      // With no groups and no fields, the result is an empty table element with the report table
      // class.
      case (false, false)=> VElement("table", "adhoc-report-table").toVNode
      case (false, true) =>  buildFieldTable(docs, renderCxt)
      case (true, _) =>
        getTableType(renderCxt.drillDownPath.length, renderCxt.groups.length) match
          case MainTable  => buildMainTable(docs, renderCxt)
          case GroupTable => buildGroupTable(docs, renderCxt)
          case FieldTable => 
            // A field-level table with no fields to list falls back to a blank table headed by the
            // last group.
            if renderCxt.fields.isEmpty then buildFieldTableBlank(renderCxt)
            else buildFieldTable(docs, renderCxt)
  
  private def buildFieldTable(docs: List[Document],
                              renderCxt: RenderContext): VNode =
    val rowRecs: List[RowRec] = RowRecBuilder(docs, renderCxt).buildRowRecs()
    val vElemHolder: VElemRowHolder = VElemRowHolder(renderCxt.pageInfo)
    // The top rows come first, followed by headers, data rows, footers and hidden rows, in that
    // order.
    val topRows = buildTopRowsFiledTable(renderCxt)
    
    val headers = buildFieldHeaders(rowRecs.filter(_.rType == Header))
    val rows = buildFieldRows(rowRecs.filter(_.rType == Row))
    val footers = buildFieldFooters(rowRecs.filter(_.rType == Footer))
    
    vElemHolder.addRows(topRows ++ headers ++ rows ++ footers  ++
      buildHiddenRows(rowRecs, renderCxt)
    )
    vElemHolder.toTable
    
    
  /**
   * The breadcrumb row is added only when groups exist, and it spans one column per field. Without
   * groups there is no drill-down path to show.
   */
  def buildTopRowsFiledTable(renderCxt: RenderContext) = 
     if renderCxt.groups.nonEmpty then 
        val colspan = renderCxt.fields.length
        List(buildTitleRow(renderCxt),
          buildBreadcrumbRow(renderCxt.drillDownPath, colspan),
          buildFieldColumnHeader(renderCxt),
        )
     else
        List(buildTitleRow(renderCxt),
         buildFieldColumnHeader(renderCxt)
        )

  def buildFieldTableBlank(renderCxt: RenderContext): VNode =
    // A placeholder record with an empty document and a single cell, so buildFieldRows emits
    // exactly one blank row.
    val emptyRowRec = RowRec(Document(), Model.Path(Nil), Nil, List(RecCell("","")))
    val vElemHolder: VElemRowHolder = VElemRowHolder(renderCxt.pageInfo)
    // Only the deepest group is shown as the column header, since a field table sits at the last
    // group level.
    val columnHeader = renderCxt.groups.lastOption.toList
    val topRows = List(
      buildTitleRow(renderCxt),
      buildBreadcrumbRow(renderCxt.drillDownPath, 0),
      buildColumnHeader(columnHeader, renderCxt)
    )

    val rows = buildFieldRows(List(emptyRowRec))

    vElemHolder.addRows(topRows ++ rows)
    vElemHolder.toTable

  override def buildAggLongText(request: ReportRequest,
                                schema: Schema): List[ReportBuilder.LongTextAgg] = Nil

  private def buildGroupTable(docs: List[Document],
                              renderCxt: RenderContext): VNode =
    val rowRecs: List[RowRec] = RowRecBuilder(docs, renderCxt).buildRowRecs()
    val vElemHolder: VElemRowHolder = VElemRowHolder(renderCxt.pageInfo)
    // One extra column is added for the group cell that precedes the field cells.
    val colspan = renderCxt.fields.length + 1
    val topRows: List[VElement] = List(buildTitleRow(renderCxt),
      buildBreadcrumbRow(renderCxt.drillDownPath, colspan),
      buildColumnHeader(renderCxt))
    // The level being listed is one deeper than the path. For a path of length 1, level is 2:
    // level-1 headers become the header row above, and level-2 headers become the selectable rows.
    val level: Int = renderCxt.drillDownPath.length + 1
    val headerRowRecs = rowRecs.filter(_.rType == Header)
    val headers = buildGroupHeaders(headerRowRecs.filter(_.level == level-1))    

    val rows = buildGroupRows(headerRowRecs.filter(_.level == level))

    // Every footer record is rendered, whatever its level.
    val footers = buildGroupFooters(rowRecs.filter(_.rType == Footer))

    vElemHolder.addRows(topRows ++ headers ++ rows ++ footers ++
      buildHiddenRows(rowRecs, renderCxt))

    vElemHolder.toTable

  private def buildMainTable(docs: List[Document],
                             renderCxt: RenderContext): VNode =
    val rowRecs: List[RowRec] = RowRecBuilder(docs, renderCxt).buildRowRecs()
    val vElemHolder: VElemRowHolder = VElemRowHolder(renderCxt.pageInfo)

    // The main table has an empty path, so it has no breadcrumb row.
    val topRows = List(buildTitleRow(renderCxt), buildColumnHeader(renderCxt))

    val allHeader =
      buildMainTableHeaders(rowRecs.filter(_.rType == AllHeader), renderCxt)

    val rows = buildGroupRows(rowRecs.filter(_.rType == Header))

    val allFooter =
      buildMainTableFooters(rowRecs.filter(_.rType == AllFooter), renderCxt)

    vElemHolder.addRows(topRows ++ allHeader ++ rows ++ allFooter ++
      buildHiddenRows(rowRecs, renderCxt))

    vElemHolder.toTable

  private def buildTitleRow(renderCxt: RenderContext): VElement =
    DrillDownLayout.buildTitleRow(renderCxt.tableProperties.title,
      renderCxt.totalColumns)

  private def buildGroupRows(rowRecs: List[RowRec]): List[VElement] =
    // The position index is passed to toRow together with each record.
    rowRecs.zipWithIndex.map((rec, i) => toRow(rec, i))

  private def buildGroupHeaders(rowRecs: List[RowRec]): List[VElement] =
    // Only the last group cell is kept, because each row shows just the group at its own level.
    rowRecs.map(rec =>
      buildHeader(rec.groupCells.lastOption.toList, rec.fieldCells, rec.level))

  private def buildGroupFooters(rowRecs: List[RowRec]): List[VElement] =
    rowRecs.map(rec =>
      buildFooter(rec.groupCells.lastOption.toList, rec.fieldCells, rec.level))

  private def buildMainTableHeaders(rowRecs: List[RowRec],
                                    renderCxt: RenderContext): List[VElement] =
    // The first cell is labelled with the configured all-header name and has an empty second
    // value. The row class carries the record's level.
    rowRecs.map(rec =>
      val firstRecCell = RecCell(renderCxt.tableProperties.allHeader.name, "")
      val cells: List[VElement] =
        (firstRecCell +: rec.fieldCells).map(rec => buildHFCell(rec))
      buildTR(cells: _*).addClass(s"report-group-header level-${rec.level}")
    )

  private def buildMainTableFooters(rowRecs: List[RowRec],
                                    renderCxt: RenderContext): List[VElement] =
    // Mirrors buildMainTableHeaders, using the all-footer name and the footer row class.
    rowRecs.map(rec =>
      val firstRecCell = RecCell(renderCxt.tableProperties.allFooter.name, "")
      val cells: List[VElement] =
        (firstRecCell +: rec.fieldCells).map(rec => buildHFCell(rec))
      buildTR(cells: _*).addClass(s"report-group-footer level-${rec.level}")
    )

  private def buildFieldRows(rowRecs: List[RowRec]): List[VElement] =
    // Field rows use toRow2 and also receive their position index.
    rowRecs.zipWithIndex.map((rec, idx) => toRow2(rec, idx))

  private def buildFieldHeaders(rowRecs: List[RowRec]): List[VElement] =
    // Field-level headers and footers carry no group cell, only field cells.
    rowRecs.map(rec =>
      buildHeader(Nil, rec.fieldCells, rec.level))

  private def buildFieldFooters(rowRecs: List[RowRec]): List[VElement] =
    rowRecs.map(rec =>
      buildFooter(Nil, rec.fieldCells, rec.level))

  /**
   * Builds empty template rows, one per row style in use, all tagged style-ref-row. They hold no
   * report data.
   */
  private def buildHiddenRows(rowRecs: List[RowRec], renderCxt: RenderContext):
  List[VElement] =
    val cells: List[VElement] =
      // One blank cell is made per column, so the cell count follows the column count.
      List.fill(renderCxt.totalColumns)(TD.text("&nbsp;"))

    // A breadcrumb row built from a two-step path of empty JSON objects, with colspan 0.
    val element =
      // map a breadcrumb row: {} and {}
      buildBreadcrumbRow(Model.Path(io.circe.Json.obj()::io.circe.Json.obj()::Nil), 0)

    def dummyTR(cells: List[VElement]) = buildTR(cells: _*)

    // Yields a header and footer pair per group level. For example, 2 groups give header level-1,
    // footer level-1, header level-2 and footer level-2.
    def buildHFTr(renderCxt: RenderContext): List[VElement] =
      renderCxt.groups.indices.toList.flatMap({
        idx =>
          val vElement =
            //to create a header tr but with no value
            dummyTR(cells).addClass(s"report-group-header level-${idx+1}")
          val vElement1 =
            //to create a footer tr but with no value
            dummyTR(cells).addClass(s"report-group-footer level-${idx+1}")
          List(vElement, vElement1)
      })

    // One plain row and one stripe row, covering both data-row styles.
    def buildRows: List[VElement] =
      {
        val vElement =
          //to create a row tr but with no value
          dummyTR(cells).addClass("report-row")
        val vElement1 =
          //to create a row-stripe tr but with no value
          dummyTR(cells).addClass("report-row-stripe")
        List(vElement, vElement1)
      }

    // The order is breadcrumb, then the group header and footer pairs, then the plain and stripe
    // rows. With 2 groups this gives 1 + 4 + 2 = 7 rows.
    val trs = element :: buildHFTr(renderCxt) ++ buildRows
    trs.map(_.addClass("style-ref-row"))
