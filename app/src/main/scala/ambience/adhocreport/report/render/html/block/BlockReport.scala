/*
 * Renders the block-layout HTML report and picks the MongoDB aggregation pipeline that feeds it.
 * buildReport turns the result documents into row records and walks them in order. For each record
 * it adds title, group header, footer or row elements to one shared VElemRowHolder. The holder's
 * record of the previous entry (type, sort level, path) decides whether a repeated column header
 * goes before the next element. Paths computed up front tell header and footer builders whether a
 * group has data rows on this page.
 */
package ambience.adhocreport.report.render.html.block

import ambience.adhocreport.Model._
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.ReportBuilder.{LongTextAgg, aggShowAll, aggWithPagination, setIdxAttr}
import ambience.adhocreport.report.render.html.rowrec.{RowRec, RowRecBuilder}
import ambience.adhocreport.report.render.html.{ReportBuilder, VElemRowHolder}
import ambience.adhocreport.report.stream.RowType
import ambience.adhocreport.report.stream.RowType._
import com.alvator.coredata.Data.Schema
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.VElement
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document

object BlockReport extends ReportBuilder {

  /**
   * State shared by every row builder during one buildReport pass.
   */
  private final case class BuildRowCxt(vElemHolder: VElemRowHolder,
                                       renderCxt: RenderContext,
                                       columnHeader: VElement,
                                       validPaths: List[Path])

  /**
   * PreviewAll with single-page display fetches every row unpaginated, NoPreview fetches nothing,
   * and all other cases paginate through pageInfo.
   */
  override def buildAgg(request: ReportRequest, pageInfo: PageInfo, schema: Schema): List[Bson] = {
    def isSinglePage = request.getDisplay.isEqual(SinglePageDisplay)

    request.preview match {
      case PreviewAll if isSinglePage => aggShowAll(request)
      case NoPreview                  => Nil
      case _                          => aggWithPagination(request, pageInfo)
    }
  }

  /**
   * exportType is not consulted; exports always fetch all rows without pagination.
   */
  def buildAggExport(request: ReportRequest, exportType: ExportType): List[Bson] = aggShowAll(request)

  def buildReport(docs: List[Document], renderCxt: RenderContext): VNode = {
    val rowRecs = new RowRecBuilder(docs, renderCxt).buildRowRecs()

    val validPaths = buildValidPaths(rowRecs, renderCxt.groups.length)
    val colHeader = BlockLayout.buildColumnHeader(renderCxt)
    val vElemHolder = new VElemRowHolder(renderCxt.pageInfo)

    vElemHolder.addRows(buildMainTitle(renderCxt))

    val cxt = BuildRowCxt(vElemHolder, renderCxt, colHeader, validPaths)

    // setPreviousRecInfo must run after addRows so that the next record's buildRows sees this
    // record as the previous one.
    rowRecs.foreach { rec =>
      val rows = buildRows(rec, cxt, vElemHolder)
      vElemHolder.addRows(rows)
      vElemHolder.setPreviousRecInfo(rec)
    }

    handleLastColumnHeader(renderCxt, vElemHolder, rowRecs.lastOption)
    vElemHolder.toTable
  }

  def buildAggLongText(request: ReportRequest, schema: Schema): List[LongTextAgg] =
    LongContentFetcherAgg.buildAggTableProperties(request, schema)

  /**
   * Appends a trailing column header only when the page holds fewer rows than the display limit
   * and more pages follow. Its index is the last rowIdx plus one, or 0 when there were no records.
   */
  private def handleLastColumnHeader(renderCxt: RenderContext, vElemHolder: VElemRowHolder, lastRowRec: Option[RowRec]): Unit = {
    val isRowBelowLimit = vElemHolder.totalRows < renderCxt.display.value
    val isLastPage      = renderCxt.pageInfo.isLastPage

    if (isRowBelowLimit && !isLastPage) {
      val lastRowIdx       = lastRowRec.map(_.rowIdx).getOrElse(-1)
      val lastColumnHeader = setIdxAttr(BlockLayout.buildColumnHeader(renderCxt), lastRowIdx + 1)
      vElemHolder.addRow(lastColumnHeader)
    }
  }

  private def buildMainTitle(renderCxt: RenderContext): List[VElement] =
    List(BlockLayout.buildTitle(renderCxt.tableProperties.title, Some(renderCxt.totalColumns)))

  private def buildRows(rec: RowRec, cxt: BuildRowCxt, vElemHolder: VElemRowHolder): List[VElement] =
    rec.rType match {
      case AllHeader | AllFooter => BlockLayout.toAllHeaderOrAllFooters(rec, cxt.renderCxt)
      case Header                => buildHeader(rec, cxt, vElemHolder.getPrevType)
      case Footer                => buildFooter(rec, cxt, vElemHolder)
      case RowType.Row           => buildRow(rec, vElemHolder, cxt)
      case _                     => Nil
    }

  private def buildRow(rec: RowRec, vElemHolder: VElemRowHolder, cxt: BuildRowCxt): List[VElement] = {
    // A column header goes before a row when the sort level changes, unless the previous entry was
    // a Header, whose builder may already have added one. isFirst flags the first row of a new
    // path. The header takes index rowIdx - 1, so row 5 gets a header at 4.
    val includeColumnHeader = rec.sortLevel != vElemHolder.getPrevSortLevel && vElemHolder.getPrevType != Header

    val prevPath= vElemHolder.getPrevPath
    val path = rec.path
    val isFirst = prevPath != path
    val rowElem = setIdxAttr(BlockLayout.toRow(rec, isFirst), rec.rowIdx)
    if (includeColumnHeader) {
      setIdxAttr(cxt.columnHeader, rec.rowIdx - 1) :: rowElem :: Nil
    } else List(rowElem)
  }

  /**
   * If the group has rows, a column header is added only after a Footer, First or AllHeader. A
   * group with no rows on this page always gets one before its header.
   */
  private def buildHeader(rec: RowRec, cxt: BuildRowCxt, prevType: RowType.RowType): List[VElement] = {

    val containsRow = isContainsRow(rec, cxt)
    if (containsRow) prevType match {
      case Footer | First | AllHeader => cxt.columnHeader :: BlockLayout.toHeader(rec) :: Nil
      case _                          => List(BlockLayout.toHeader(rec))
    } else cxt.columnHeader :: BlockLayout.toHeader(rec) :: Nil
  }

  /**
   * The column header is skipped when the group has rows or when this footer follows another
   * footer at exactly one sort level lower, for example level 3 after level 2.
   */
  private def buildFooter(rec: RowRec, cxt: BuildRowCxt, vElemHolder: VElemRowHolder): List[VElement] = {
    val noColumHeader = isContainsRow(rec, cxt) || footersSameGroup(rec, vElemHolder)
    if (noColumHeader) BlockLayout.toFooters(rec)
    else setIdxAttr(cxt.columnHeader, rec.rowIdx - 1) :: BlockLayout.toFooters(rec)
  }

  private def footersSameGroup(rec: RowRec, vElemHolder: VElemRowHolder): Boolean = {
    val sortLevelDiff = rec.sortLevel - vElemHolder.getPrevSortLevel
    vElemHolder.getPrevType == rec.rType && sortLevelDiff == 1
  }

  /**
   * With totalGroup 3, row path [a,b,c] yields [a,b,c], [a,b] and [a]. When totalGroup is 1, only
   * the row paths themselves are kept.
   */
  private def buildValidPaths(rowRecs: List[RowRec], totalGroup: Int): List[Path] = {
    val distinctRowPath = rowRecs.filter(_.rType == RowType.Row).map(_.path.values).distinct
    // parent paths of each row path, one per group level
    val distinctPath = (1 until totalGroup).flatMap{ d =>
      distinctRowPath.map(p => p.dropRight(d))
    }.distinct

    val paths = distinctRowPath ++ distinctPath
    paths.map(p => Path(p))
  }

  /**
   * PreviewAll counts every path as containing rows and skips the lookup in validPaths.
   */
  private def isContainsRow(rec: RowRec, cxt: BuildRowCxt): Boolean = {
    cxt.renderCxt.preview match {
      case PreviewAll => true
      case _ => cxt.validPaths.contains(rec.path)
    }
  }
}
