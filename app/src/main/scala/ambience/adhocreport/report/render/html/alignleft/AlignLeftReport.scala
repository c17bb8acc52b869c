/*
 * Builds left-aligned HTML report tables: it picks the MongoDB aggregation pipeline for preview,
 * pagination or export, then turns the returned documents into a virtual-DOM table. buildReport
 * converts documents into RowRecs, adds a main title row, then walks the records in order. For
 * each record it picks the rows to emit by record type, using the holder's previous record type to
 * decide when to repeat the column header. After the loop, the last record decides whether to
 * append all-footer title rows or a trailing column header.
 */
package ambience.adhocreport.report.render.html.alignleft

import ambience.adhocreport.Model.*
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.render.ReportRenderer.*
import ambience.adhocreport.report.render.html.*
import ambience.adhocreport.report.render.html.block.LongContentFetcherAgg
import ambience.adhocreport.report.render.html.rowrec.{RowRec, RowRecBuilder}
import ambience.adhocreport.report.stream.RowType
import ambience.adhocreport.report.render.html.alignleft.AlignLeftLayout.*
import ambience.adhocreport.report.render.html.ReportBuilder.{LongTextAgg, setIdxAttr}
import cats.implicits.catsSyntaxOptionId
import com.alvator.coredata.Data.Schema
import com.alvator.mongodb.BsonETL
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.VElement
import org.bson.{BsonMaxKey, BsonValue}
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document

object AlignLeftReport extends ReportBuilder:

  /**
   * Bundles what every row builder needs; the column header element is built once per report and
   * reused wherever a header row is inserted.
   */
  private final case class BuildRowCxt(
      vElemHolder: VElemRowHolder,
      renderCxt: RenderContext,
      columnHeader: VElement
  )

  /**
   * Only PreviewAll on a single-page display fetches every row; NoPreview gives an empty pipeline,
   * and every other case is paginated by pageInfo.
   */
  override def buildAgg(request: ReportRequest, pageInfo: PageInfo, schema: Schema): List[Bson] =
    import ReportBuilder.*

    def isSinglePage = request.getDisplay.isEqual(SinglePageDisplay)

    request.preview match
      case PreviewAll if isSinglePage => aggShowAll(request)
      case NoPreview                  => Nil
      case _                          => aggWithPagination(request, pageInfo)

  /**
   * exportType is not consulted: every export uses the show-all pipeline.
   */
  def buildAggExport(request: ReportRequest, exportType: ExportType): List[Bson] =
    ReportBuilder.aggShowAll(request)

  def buildReport(docs: List[Document], renderCxt: RenderContext): VNode =
    val rowRecs     = new RowRecBuilder(docs, renderCxt).buildRowRecs()
    val vElemHolder = VElemRowHolder(renderCxt.pageInfo)
    val colHeader   = createHeaderColumn(renderCxt)

    val mainTitleRowIdx = getMainTitleRowIdx(rowRecs)
    vElemHolder.addRow(buildMainTitle(renderCxt, mainTitleRowIdx))
    val cxt             = BuildRowCxt(vElemHolder, renderCxt, colHeader)

    rowRecs.foreach: rec =>
      val rows = buildRows(rec, cxt)
      vElemHolder.addRows(rows)
      // Must follow addRows for the same record, because buildFooter and buildRow on the next
      // record read getPrevType to decide on a column header.
      vElemHolder.setPreviousRecInfo(rec)

    handleLastRow(cxt, vElemHolder, rowRecs.lastOption)
    vElemHolder.toTable

  def buildAggLongText(request: ReportRequest, schema: Schema): List[LongTextAgg] =
    LongContentFetcherAgg.buildAggTableProperties(request, schema)

  /**
   * Places the title just above the first record. Example: a first Row at rowIdx 5 puts the title
   * at 3, leaving 4 for the column header that buildRow inserts at rowIdx - 1; a first Header at 5
   * puts it at 4. With no records the index is 0.
   */
  private def getMainTitleRowIdx(rowRecs: List[RowRec]): Int = rowRecs.headOption match
    case Some(rec) =>
      if rec.rType == RowType.Row then rec.rowIdx - 2 // 2 level of header
      else rec.rowIdx - 1                             // normal header
    case None      => 0

  private def buildRows(rec: RowRec, cxt: BuildRowCxt): List[VElement] = rec.rType match
    case RowType.AllHeader => toAllHeaderOrAllFooter(rec, cxt.renderCxt)
    case RowType.Header    => toHeader(rec, cxt.renderCxt) :: Nil
    case RowType.Footer    => buildFooter(rec, cxt)
    case RowType.Row       => buildRow(rec, cxt)
    case RowType.AllFooter => buildAllFooters(rec, cxt)
    case _                 => Nil

  /**
   * Keeps only the tail of the all-footer block that lands on this page. Example: rowPerPage 10
   * and rowIdx 23 keep the last 3 rows; when rowIdx is an exact multiple of rowPerPage, no rows
   * are kept.
   */
  private def buildAllFooters(rec: RowRec, cxt: BuildRowCxt): List[VElement] =
    val pageInfo  = cxt.renderCxt.pageInfo
    val takeRows  = rec.rowIdx % pageInfo.rowPerPage
    val allFooter = toAllHeaderOrAllFooter(rec, cxt.renderCxt)
    allFooter.takeRight(takeRows)

  /**
   * At page start (First) the column header goes before the footer; a footer right after another
   * footer whose cell values are all blank is dropped.
   */
  private def buildFooter(rec: RowRec, cxt: BuildRowCxt): List[VElement] =
    val totalColumns = cxt.renderCxt.fields.length
    cxt.vElemHolder.getPrevType match
      case RowType.First                                                                   =>
        cxt.columnHeader :: toFooter(rec, totalColumns) :: Nil
      case RowType.Footer if rec.fieldCells.map(_.value).forall(v => v.isBlank || v.isEmpty) =>
        Nil
      case _                                                                               =>
        toFooter(rec, totalColumns) :: Nil

  /**
   * A data row that follows page start, a header or a footer is preceded by the column header,
   * indexed one row above it.
   */
  private def buildRow(rec: RowRec, cxt: BuildRowCxt): List[VElement] =
    val rowBefore = cxt.vElemHolder.getPrevType match
      case RowType.First | RowType.Header | RowType.Footer =>
        setIdxAttr(cxt.columnHeader, rec.rowIdx - 1) :: Nil
      case _                                               => Nil

    rowBefore :+ toRow(rec)

  def buildMainTitle(renderCxt: RenderContext, idx: Int): VElement =
    val titleColspan = renderCxt.fields.size.some
    setIdxAttr(buildTitle(renderCxt.tableProperties.title, titleColspan), idx)

  private def handleLastRow(cxt: BuildRowCxt, vElemHolder: VElemRowHolder, lastRowRec: Option[RowRec]): Unit =
    lastRowRec.foreach: rowRec =>
      rowRec.rType match
        case RowType.Footer => handleLastFooter(cxt, vElemHolder, rowRec)
        case _              => handleLastColumnHeader(cxt, vElemHolder, rowRec)

  /**
   * No groups, or a missing group value in the footer document, leaves isLastFooter false, so
   * nothing is added.
   */
  private def handleLastFooter(cxt: BuildRowCxt, vElemHolder: VElemRowHolder, rowRec: RowRec): Unit =
    val lastGroupOpt  = cxt.renderCxt.groups.lastOption.map(_.name)
    val isLastFooter  =
      lastGroupOpt
        .flatMap(BsonETL.get(rowRec.doc, _))
        .exists: // true when the last group's value is MaxKey
          case _: BsonMaxKey => true
          case _             => false
    val allFooterShow = cxt.renderCxt.tableProperties.allFooter.show
    if isLastFooter && allFooterShow then
      val allFooterRowTitle =
        buildAllFooterTitleRow(rowRec, cxt.renderCxt)
      vElemHolder.addRows(allFooterRowTitle)

  private def handleLastColumnHeader(cxt: BuildRowCxt, vElemHolder: VElemRowHolder, rowRec: RowRec): Unit =

    // Compares the rows added so far with the configured display size to tell whether the page
    // still has room.
    val isRowBelowLimit = vElemHolder.totalRows < cxt.renderCxt.display.value
    val isLastPage      = cxt.renderCxt.pageInfo.isLastPage

    // Add a trailing column header when the page isn't full and more pages follow
    if isRowBelowLimit && !isLastPage then
      // Indexed one past the last record so it sorts after it.
      val columnHeaderRow = setIdxAttr(cxt.columnHeader, rowRec.rowIdx + 1)
      vElemHolder.addRow(columnHeaderRow)
