/*
 * Works out pagination for an ad hoc report. A row handler is chosen from the report builder.
 * Documents are aggregated from the request's temporary collection, and the handler assigns row
 * indices to them. Each index is written back to its document as "rowIdx" in batches. The page
 * count is then derived from the last assigned index. The companion holds the PageInfo result, the
 * RowDoc wrapper and a show-all constant.
 */
package ambience.adhocreport.report.agg.pagination

import ambience.adhocreport.Model._
import ambience.adhocreport.report.agg.pagination.PageManager._
import ambience.adhocreport.report.agg.pagination.row.RowHandler.EmptyHandler
import ambience.adhocreport.report.agg.pagination.row._
import ambience.adhocreport.report.db.AdhocReportDB._
import ambience.adhocreport.report.render.html.ReportBuilder
import ambience.adhocreport.report.render.html.alignleft.AlignLeftReport
import ambience.adhocreport.report.render.html.block.BlockReport
import ambience.adhocreport.report.render.html.drilldown.DrillDownReport
import ambience.adhocreport.report.render.html.rowrec.Util
import ambience.adhocreport.report.render.html.summary.SummaryReport
import ambience.adhocreport.report.stream.DataHelper.BatchLimit
import ambience.adhocreport.report.stream.RowType.RowType
import ambience.adhocreport.report.stream.RowType
import com.alvator.arch.{LogMessage, LoggingHelper}
import com.alvator.arch.LogMessage.Error
import com.alvator.coredata.Data.Schema
import com.alvator.mongodb.BsonETL.get
import com.mongodb.client.result.UpdateResult
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.Document
import org.mongodb.scala.bson.{BsonInt32, BsonNull, BsonObjectId}

class PageManager(request: ReportRequest, reportBuilder: ReportBuilder, schema: Schema) extends LoggingHelper {

  /**
   * Builders not listed fall back to EmptyHandler. Being lazy, the handler is built only when a
   * path first needs its agg, prepareIndexedRow or rowPerPage.
   */
  private lazy val RowHandler: RowHandler = reportBuilder match {
    case AlignLeftReport        => AlignLeftRow(request)
    case BlockReport            => BlockRow(request)
    case DrillDownReport        => DrillDownRow(request, schema)
    case SummaryReport          => SummaryRow(request)
    case _                      => EmptyHandler(request)
  }

  def getRowIndexingResult: Task[PageInfo] = {
    def isSinglePage: Boolean =
      request.getDisplay.isEqual(SinglePageDisplay)

    // PreviewAll with single-page display returns PageInfoShowAll without touching the database,
    // and NoPreview returns all zeros. Any other combination runs the full indexing pipeline.
    request.preview match {
      case PreviewAll if isSinglePage => Task(PageInfoShowAll)
      case NoPreview                  => Task(PageInfo(0, 0, 0, 0))
      case _                          => getPageInfoT
    }
  }

  /**
   * Steps run in sequence: indices must exist before they are written back and before the page
   * count reads the last one.
   */
  private def getPageInfoT: Task[PageInfo] =
    for {
      docs    <- getDocsT
      rowDocs <- Task(RowHandler.prepareIndexedRow(docs))
      _       <- updateRowIdxT(rowDocs)
      result  <- buildPageInfoT(rowDocs)
    } yield {
      result
    }

  private def getDocsT: Task[List[Document]] =
    tempDB.getRichCollection(request.cltnName)
      .aggregateO(RowHandler.agg: _*)
      .toListL

  /**
   * Rows are grouped into chunks of BatchLimit, and the update streams are merged concurrently
   * with mergeMap. Only the first Left (an unacknowledged write) is logged. The task still
   * completes normally, and the Right values are discarded.
   */
  private def updateRowIdxT(rowDocs: List[RowDoc]): Task[Unit] = {
    val resultObv =
      for {
        batches               <- Observable(rowDocs).bufferTumbling(BatchLimit)
        updateRowIdxResult    <- Observable(batches.flatMap(updateRowIdxBatch))
        result                <- Observable(updateRowIdxResult: _*).mergeMap(identity)
      } yield {
        result
      }
    val resultErrOpt = resultObv.toListL.map(_.collectFirst { case Left(err) => err })

    resultErrOpt.map {
      case Some(err) => log error (err.msg)
      case None      => ()
    }
  }

  private def buildPageInfoT(rowDocs: List[RowDoc]): Task[PageInfo] = Task {
    // With no rows, or a last row without an index, the total is -1. Example: last index 45 with
    // 20 rows per page gives ceil(2.25) = 3 pages. A total of -1 gives ceil(-0.05), which is 0
    // pages.
    val totalRows = rowDocs.lastOption.flatMap(_.idxOpt).getOrElse(-1)
    val totalPage = math.ceil(totalRows.toDouble / RowHandler.rowPerPage).toInt

    PageInfo(totalPage, request.showingPage, totalRows, RowHandler.rowPerPage)
  }

  /**
   * Rows without an index issue no write and yield Right(0).
   */
  private def updateRowIdxBatch(rowDocs: Seq[RowDoc]): Seq[Observable[Either[Error, Long]]] = {
      for (rowDoc <- rowDocs)
        yield rowDoc.idxOpt match {
          case Some(idx) =>
            updateRowIdxToCltn(rowDoc, idx).map(handleResult(rowDocs.size))
          case None =>
            Observable(Right(0L))
        }
  }

  // Writes the row index back to the temporary collection
  private def updateRowIdxToCltn(rowDoc: RowDoc, idx: Int): Observable[UpdateResult] = {
    import org.mongodb.scala.model.{Filters, Updates}
    // A missing or non-ObjectId _id makes the filter compare _id against BSON null.
    val filter = Filters.eq("_id", rowDoc.id.getOrElse(BsonNull))
    val update = Updates.set("rowIdx", BsonInt32(idx))

    Observable.from(tempDB.getRichCollection(request.cltnName).updateOneT(filter, update))
  }

  /**
   * The Right carries the size of the batch passed in from updateRowIdxBatch, not a count of
   * updated rows.
   */
  private def handleResult(totalRowDocs: Long)(updateResult: UpdateResult): Either[Error, Long] = {
    if (updateResult.wasAcknowledged)
      Right(totalRowDocs)
    else
      Left(LogMessage.Error("Write to temporary collection is not acknowledge"))
  }
}

object PageManager {
  /**
   * One page, showing page 0, with maximal row and per-page limits so every row fits on it.
   */
  val PageInfoShowAll = PageInfo(1, 0, Int.MaxValue, Int.MaxValue)

  final case class CalContext(doc: Document) {
    lazy val rowDoc = RowDoc(doc)
    lazy val currRT = rowDoc.rowType
  }

  final case class PageInfo(totalPage: Int, showingPage: Int, totalRow: Int, rowPerPage: Int) {
    /**
     * showingPage is zero-based: with 3 pages, page 2 is the last.
     */
    def isLastPage: Boolean = totalPage == showingPage + 1
  }

  final case class RowDoc(doc: Document, idxOpt: Option[Int] = None) {
    /**
     * Falls back to Unknown when "type" is absent; level below falls back to -1.
     */
    lazy val rowType: RowType = get(doc, "type")
      .map(_.asString.getValue)
      .map(RowType.toRowType)
      .getOrElse(RowType.Unknown)
    lazy val level: Int = get(doc, "level").map(Util.bsonToInt).getOrElse(-1)

    def isLevel(level: Int): Boolean = this.level == level

    def id: Option[BsonObjectId] = get(doc, "_id").flatMap {
      case v: BsonObjectId => Some(v)
      case _               => None
    }

    /**
     * Returns a copy; the receiver keeps its old idxOpt.
     */
    def updateIdx(idx: Int): RowDoc = this.copy(idxOpt = Some(idx))

    def dump(): Unit =
      println(s"RowDoc(${rowType},${idxOpt})")
  }
}
