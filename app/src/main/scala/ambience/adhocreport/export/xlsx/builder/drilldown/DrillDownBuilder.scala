/*
 * Turns rendered drill-down report trees into an xlsx workbook with one sheet per drill-down path.
 * The companion object fetches the distinct group values and expands them into every group-path
 * prefix. It then renders one report VNode per path and hands all nodes to a single shared
 * XlsxBuilder. A DrillDownBuilder instance writes one sheet from one node: breadcrumb rows become
 * hyperlinks to the sheets of shorter paths, and merges stretch short rows to the widest row.
 * Sheet names and link targets come from the optional DrillDownLink in the context, and in the
 * EitherT chains the first Left ends the export.
 */
package ambience.adhocreport.`export`.xlsx.builder.drilldown

import ambience.adhocreport.AdHocReportModule.AdhocReportContext
import ambience.adhocreport.BlankNullEntity.jsonToUCodeJsonOpt
import ambience.adhocreport.Model.{DimGroup, ExportRequest, Path, ReportRequest}
import ambience.adhocreport.`export`.ExportXlsx
import ambience.adhocreport.`export`.Util.{buildRenderContext, getSchema}
import ambience.adhocreport.`export`.xlsx.RowExtract._
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder.{CellFinish, CellResult, RowContext}
import ambience.adhocreport.`export`.xlsx.builder.drilldown.DrillDownBuilder._
import ambience.adhocreport.`export`.xlsx.{RowExtract, XlsxBuilder, XlsxSheet}
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfoShowAll
import ambience.adhocreport.report.db.AdhocReportDB.fetchReportData
import ambience.adhocreport.report.render.html.drilldown.DrillDownReport.{buildAgg, buildReport}
import ambience.adhocreport.report.stream.DataHelper.fetchUniqueGroupRecordsWithSortFields
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.arch.LogMessage
import com.alvator.coredata.Data.Schema
import com.alvator.mongodb.BsonETL.get
import com.alvator.mongodb.BsonTransform.toJson
import com.alvator.vdom.VNode
import io.circe.Json
import monix.eval.Task
import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCell
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

/**
 * Writes exactly one sheet into the shared xlsxBuilder per instance; several instances share one
 * workbook, so sheet creation order follows the order in which run() is called.
 */
class DrillDownBuilder(
    reportNode: ReportVNode,
    schema: Schema,
    val xlsxCxt: XlsxContext,
    val xlsxBuilder: XlsxBuilder
) extends BaseBuilder {

  /**
   * Built once per instance from this node's VNode; run() reads its sheetTable rows.
   */
  protected val Extractor = new DrillDownExtractor(reportNode.vNode, xlsxCxt.exportCxt)

  def run(): Unit = {
    val sheetName   = generateName(reportNode.path)
    val sheet       = xlsxBuilder.newSheet(sheetName)
    // Row indices come from the filtered list, so the skipped style-reference rows leave no gaps
    // in the sheet.
    val filteredRow = Extractor.sheetTable.rows
      .filterNot {
        _
          .properties
          .className
          .contains("style-ref-row")
      }
    // Computed once, before any row is written, so every merge in this sheet stretches to the same
    // last column.
    val totalColumn = getMaxTotalColumn(filteredRow)

    val cellCompletions = for {
      (row, rowIdx) <- filteredRow.zipWithIndex
      rowCxt = RowContext(sheet, row, rowIdx)

      cellCompletion <- row match {
        case _: Row           => buildRow(rowCxt, reportNode.path, totalColumn)
        case row: BreadCrumbRow => buildBreadcrumbRow(row, rowCxt, totalColumn)
      }
    } yield cellCompletion

    // Runs after all cells are written so column widths reflect the final content; the title
    // alignment then replaces the style of cell A1.
    sheet.autoSize()
    setReporttTittleCellFixAlignment(sheet)
    handleCellSize(cellCompletions, sheet.currentSheet)
  }

  /**
   * Width is the larger of the column-header cell count and the first breadcrumb row's count
   * without ":" separators; e.g. 5 header cells and breadcrumb "Region", ":", "East" (2 cells)
   * give 5. A missing row counts as 0.
   */
  private def getMaxTotalColumn(filteredRows: List[BaseRow]): Int = {
    def getTotalCellOpt(clsName: String): Option[Int] =
      filteredRows
        .find {
          _.properties.className == clsName
        }
        .map {
          _.cellContents.length
        }

    val totalCellCH = getTotalCellOpt("report-column-header").getOrElse(0)
    val totalCellBC = filteredRows
      .filter {
        _.properties.className ==  "breadcrumb-holder"
      }
      .map {
        _
          .cellContents
          .filterNot(_.content == ":")
          .length
        }
      .headOption
      .getOrElse(0)

    if (totalCellCH > totalCellBC) totalCellCH
    else totalCellBC
  }

  /**
   * Styles the row, applies merges, then writes each cell at its position; the list of CellResult
   * is gathered by run() for handleCellSize.
   */
  protected def buildRow(cxt: RowContext, path: Path, totalColumns: Int): List[CellResult] = {
    import cxt._
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(rowX, xStyle.RowStyleMap)
    handleMerge(cxt, totalColumns)
    row.cellContents.zipWithIndex.map {
      case (cellContent, cellIdx) =>
        val cellX = rowX.addCell(cellIdx)
        xStyle.setCellStyle(cellX, cellIdx)

        setCellContent(cxt, cellContent, cellX, cellIdx)

    }
  }

  /**
   * Row 0 is the title and spans all columns; any other row shorter than the sheet width has its
   * last cell stretched, e.g. 3 cells with width 5 merges columns 2 to 4 of that row.
   */
  def handleMerge(cxt: RowContext, totalColumns: Int): Unit = {
    import cxt._
    if (rowIdx == 0) handleMergeTitle(cxt, totalColumns)
    else {
      val totalCell =  row.cellContents.length
      if (totalCell < totalColumns)
        try {
          sheetX
            .currentSheet
            .addMergedRegion(new CellRangeAddress(rowIdx,rowIdx, totalCell - 1, totalColumns -1))
        } catch {
          // A rejected merge is only printed; the row is still written unmerged.
          case  ex: Throwable => println("MergeFailed2: " + ex.getMessage)
        }

    }
  }

  private def handleMergeCell(cxt: RowContext, path: Path, cellIdx: Int, totalColumns: Int): Unit =  {
    if (cxt.rowIdx == 0) handleMergeTitle(cxt, totalColumns)
  }

  /**
   * Spans columns 0 to totalColumns - 1 of row 0; any exception from POI is discarded by the Try,
   * leaving the title unmerged.
   */
  def handleMergeTitle(cxt: RowContext, totalColumns: Int): Unit = Try {
    val range = new CellRangeAddress(0, 0, 0, totalColumns - 1)

    cxt.sheetX.currentSheet.addMergedRegion(range)
  }

  private def buildBreadcrumbRow(
      row: RowExtract.BreadCrumbRow,
      cxt: RowContext,
      totalColumns: Int
  ): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(cxt.rowX, xStyle.RowStyleMap)

    // Separator cells are dropped before indexing, so idx counts only labels and values, matching
    // getMaxTotalColumn's count.
    val cellContents = row.cellContents.filterNot(_.content == ":")
    mergeLastCellBreadcrumbRow(cxt, cellContents.length, totalColumns)
    cellContents.zipWithIndex.map {
      case (content, idx) =>
        val cellX = cxt.rowX.addCell(idx)

        content match {
          case cell: CellContentLink =>
            // A link cell shows its text followed by " :" and points to the sheet of the path
            // prefix ending at this position.
            setCellWithHyperlink(cellX, s"${cell.content} :", buildPath(idx, cellContents))
          case content              => cellX.setCellValue(content.content)
        }

        xStyle.setCellStyle(cellX, idx)
        // Breadcrumb cells are always left-aligned after their row style is applied; the order
        // matters because setCellStyle would overwrite the alignment.
        alignLeft(cellX)
        CellFinish
    }
  }

  private def mergeLastCellBreadcrumbRow(cxt: RowContext, totalCell: Int, totalColumns: Int): Unit = {
    // merge failures are ignored
    try {
      val range = new CellRangeAddress(cxt.rowIdx,cxt.rowIdx,totalCell - 1,  totalColumns - 1)
      cxt.sheetX.currentSheet.addMergedRegion(range)
    } catch {
      case ex: Throwable =>
    }
  }

  /**
   * Index 0 links to the Index sheet; otherwise the first element is skipped and idx values taken,
   * e.g. contents "Home", "East", "Tea" with idx 2 give path [East, Tea], idx 1 gives [East].
   */
  protected def buildPath(idx: Int, lsContent: List[BaseCellContent]): Path =
    if (idx == 0) IndexPath
    else Path(lsContent.drop(1).take(idx).map(_.content).map(Json.fromString))

  /**
   * Builds an in-workbook link to cell A1 of the sheet resolved for the path.
   */
  override protected def setCellWithHyperlink(cellX: XSSFCell, value: String, path: Path): CellResult = {
    val link      = getLink(path)
    val hyperLink = xlsxBuilder.wb.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
    hyperLink.setAddress(s"$link!A1")
    cellX.setHyperlink(hyperLink)
    cellX.setCellValue(value)
    CellFinish
  }

  /**
   * With a DrillDownLink, the name comes from its sheet registry; without one, it is derived from
   * the path alone.
   */
  private def getLink(path: Path): String = xlsxCxt.dLinkOpt match {
    case Some(dLink) => dLink.fetchSheetLink(path)
    case None        => DrillDownLink.buildGroupName(path)
  }

  private def setCellWithHyperlink(cellX: XSSFCell, value: String, link: String): Unit = {
    val hyperLink = xlsxBuilder.wb.getCreationHelper.createHyperlink(HyperlinkType.DOCUMENT)
    hyperLink.setAddress(s"$link!A1")
    cellX.setHyperlink(hyperLink)
    cellX.setCellValue(value)
  }

  def getReportBytes: Array[Byte] = new Array[Byte](0)

  /**
   * The empty path is the root and always maps to "Index". Other paths need a DrillDownLink;
   * without one the name is "<empty>", which is what the single-sheet renderXlsx gets for its
   * "Sheet1" path.
   */
  def generateName(path: Path): String =
    if (path.isEmpty) DrillDownBuilder.IndexSheet
    else {
      val generatedNameOpt = xlsxCxt.dLinkOpt
        .map(_.fetchOrCreateSheetName(path))

      generatedNameOpt match {
        case Some(name) => name
        case None       => "<empty>"
      }
    }

  /**
   * Expects row 0 to hold cell 0, since POI's getRow and getCell return null for absent entries.
   */
  def setReporttTittleCellFixAlignment(sheet: XlsxSheet): Unit =
    alignLeft(sheet
      .currentSheet
      .getRow(0)
      .getCell(0))

  // Cells styled alike share one style, so the cell gets a left-aligned copy of its style.
  private def alignLeft(cellX: XSSFCell): Unit =
    // The cache is keyed by the original style's index, so the first cell with a given style
    // creates the left-aligned clone and later cells reuse it rather than adding a new workbook
    // style each time.
    cellX.setCellStyle(xlsxBuilder.leftAlignedStyles.getOrElseUpdate(cellX.getCellStyle.getIndex, {
      val cs = xlsxBuilder.wb.createCellStyle()
      cs.cloneStyleFrom(cellX.getCellStyle)
      cs.setAlignment(HorizontalAlignment.LEFT)
      cs
    }))

}

object DrillDownBuilder {
  val IndexSheet            = "Index"
  /**
   * Target of the first breadcrumb link; generateName maps only the empty path to "Index".
   */
  val IndexPath             = Path(Json.fromString(IndexSheet) :: Nil)

  final case class ReportVNode(vNode: VNode, path: Path)

  def renderMultipleReports(
                             user: User,
                             expRequest: ExportRequest,
                             dLink: DrillDownLink
                           ): Task[Either[LogMessage, Array[Byte]]] = {
    // Steps run in order and each needs the previous result; a Left at any step is returned as the
    // whole result.
    val result = for {
      uniqueGroups         <- EitherT(fetchUniqueGroups(user, expRequest.reportRequest))
      uniquePossiblePaths  <- EitherT(generateUniquePaths(expRequest.reportRequest.groups, uniqueGroups))
      schema               <- EitherT(getSchema(user, expRequest))
      reportVNodes         <- EitherT(buildReportVNode(user, expRequest, schema, uniquePossiblePaths))
      xlsxBytes            <- EitherT(renderXlsx(reportVNodes, expRequest, schema, dLink))
    } yield xlsxBytes

    result.value
  }

  private def buildReportVNode(
                                user: User,
                                expRequest: ExportRequest,
                                schema: Schema,
                                uniquePossiblePaths: List[Path]
                              ): Task[Either[LogMessage, List[ReportVNode]]] = {
    // Each path re-runs the report with that drillDownPath and no paging limit, fetching all
    // documents for the sheet.
    val resultsT: List[Task[Either[LogMessage, ReportVNode]]] = uniquePossiblePaths.map { path =>
      val request      = expRequest.reportRequest.copy(drillDownPath = path)
      val expRequest2  = expRequest.copy(reportRequest = request)

      val agg       = buildAgg(expRequest2.reportRequest, PageInfoShowAll, schema)
      val cxt       = buildRenderContext(schema, expRequest2)
      val docsT     = fetchReportData(expRequest2.reportRequest.cltnName, agg, user).toListL

      for(docs <- docsT) yield  {
        // The stored path has values passed through jsonToUCodeJsonOpt, keeping the original value
        // where that yields None; the query itself used the unconverted path.
        val pathValue = path.values.map { v => jsonToUCodeJsonOpt(v).getOrElse(v) }
        val path2     = Path(pathValue)
        val reportVNode = ReportVNode(buildReport(docs, cxt), path2)
        Right[LogMessage, ReportVNode](reportVNode)
      }
    }

    // Tasks are sequenced in path order, so the node list, and thus sheet order, matches
    // uniquePossiblePaths.
    Task.sequence(resultsT).map { results =>
      results
        .collectFirst { case Left(errMsg) => errMsg} match {
          case Some(errMsg) => Left(errMsg)
          case None => Right(results.collect { case Right(vNode) => vNode})
        }
    }

  }

  /**
   * Same pipeline without group expansion: one report, one sheet, no DrillDownLink.
   */
  def renderNoGroupReport(user: User, expRequest: ExportRequest): Task[Either[LogMessage, Array[Byte]]] = {
    val result = for {
      schema   <- EitherT(getSchema(user, expRequest))
      vNode    <- EitherT(buildReportVNodeNoGroup(user, expRequest, schema).map { Right(_) })
      xlsxBytes <- EitherT(renderXlsx(vNode, expRequest, schema))
    } yield xlsxBytes

    result.value
  }

  private def buildReportVNodeNoGroup(user: User, expRequest: ExportRequest, schema: Schema): Task[VNode] = {
    val agg       = buildAgg(expRequest.reportRequest, PageInfoShowAll, schema)
    val cxt       = buildRenderContext(schema, expRequest)
    val docsT     = fetchReportData(expRequest.reportRequest.cltnName, agg, user).toListL
    docsT.map { docs => buildReport(docs, cxt)}
  }

  def fetchUniqueGroups(
      user: User,
      reportRequest: ReportRequest
  ): Task[Either[LogMessage, List[Document]]] = {
    val cxt = AdhocReportContext(user, reportRequest.datasetName, reportRequest, Integer.MAX_VALUE)
    fetchUniqueGroupRecordsWithSortFields(cxt)
  }

  def generateUniquePaths(
      groups: List[DimGroup],
      uniqueGroups: List[Document]
  ): Task[Either[LogMessage, List[Path]]] = {
    val groupsNames = groups.map(_.name.value)
    // Group names absent from a document are skipped by flatMap, so that document's path is
    // shorter than the group count.
    def extractPath(names: List[String])(doc: Document): List[Json] =
      names.flatMap(name => get(doc, name).map(toJson))

    val fullPaths  = uniqueGroups.map(extractPath(groupsNames))

    // every prefix of each full path, shorter than the number of groups
    val shortPaths = (
      for {
        paths <- fullPaths
      } yield groupsNames.indices.map(paths.take).toList
    )
      .flatten
      .distinct

    // Short paths come first, so the empty path and the Index sheet lead. E.g. groups Region,
    // Product and a document East, Tea give [], [East], [East, Tea]. With no documents the list is
    // empty and no sheet is written.
    val allPaths = (shortPaths ++ fullPaths).distinct.map(Path(_))

    Task.now(Right[LogMessage, List[Path]](allPaths))
  }

  def renderXlsx(
                  reportVNodes: List[ReportVNode],
                  expRequest: ExportRequest,
                  schema: Schema,
                  dLink: DrillDownLink
                ): Task[Either[LogMessage, Array[Byte]]] = {
    // One builder collects every sheet; each node gets its own context carrying dLink, so names
    // and links resolve through the same registry.
    val xlsxBuilder = new XlsxBuilder
    for (reportVNode <- reportVNodes) {
      val cxt = ExportXlsx.buildXlsxContext(expRequest, schema, reportVNode.vNode, Some(dLink))
      new DrillDownBuilder(reportVNode, schema, cxt, xlsxBuilder).run()
    }
    Task(Right(xlsxBuilder.getBytes))
  }

  def renderXlsx(
                  vNode: VNode,
                  expRequest: ExportRequest,
                  schema: Schema
                ): Task[Either[LogMessage, Array[Byte]]] = {
    val xlsxBuilder = new XlsxBuilder
    val cxt = ExportXlsx.buildXlsxContext(expRequest, schema, vNode, None)
    // The path is non-empty and no DrillDownLink is given, so generateName names this sheet
    // "<empty>".
    new DrillDownBuilder(ReportVNode(vNode, Path(Json.fromString("Sheet1")::Nil)), schema, cxt, xlsxBuilder).run()
    Task(Right(xlsxBuilder.getBytes))
  }

}
