/*
 * Assigns page row indexes to the header and footer rows of a report. getMatchAgg builds a match
 * stage that keeps only those rows. prepareIndexedRow walks the fetched documents in order and
 * passes each one to insertSkippedRowIdx together with the row before it, so the input must
 * already be in final display order.
 */
package ambience.adhocreport.report.agg.pagination.row

import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.ReportDisplay
import ambience.adhocreport.report.agg.pagination.PageManager
import ambience.adhocreport.report.agg.pagination.PageManager.RowDoc
import ambience.adhocreport.report.stream.RowType._
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.Document
import org.mongodb.scala.model.Aggregates.`match`
import org.mongodb.scala.model.Filters.or

class SummaryRow(val request: ReportRequest) extends RowHandler {
  lazy val rowPerPage: Int = ReportDisplay.fromString(request.display).value

  override
  protected def getMatchAgg: Bson = {
    // Optional all-header and all-footer filters surround the per-level header and footer filters,
    // and any row matching one of them is kept.
    val rowFilters = matchAllHeader.toList ++ matchHeaders ++ matchFooters ++ matchAllFooter.toList
    `match`(or(rowFilters: _*))
  }

  override
  def prepareIndexedRow(docs: List[Document]): List[PageManager.RowDoc] = {
    // This fake First row sends the first real document down the skip2Row branch.
    var prevDoc = RowDoc(Document("type" -> BsonString(First.id))) // Fake starting row Doc
    docs.map(RowDoc(_)).map{rowDoc =>
      val rowDoc2 = insertSkippedRowIdx(prevDoc, rowDoc)
      prevDoc = rowDoc
      rowDoc2
    }
  }

  private
  def insertSkippedRowIdx (prevDoc: RowDoc, rowDoc: RowDoc): RowDoc = {
    (prevDoc.rowType, rowDoc.rowType) match {
      // When isNewPage holds, indexing restarts through skip2Row whatever the previous row's type.
      case _ if isNewPage => skip2Row(rowDoc)
      case (First, _) => skip2Row(rowDoc)
      case _ =>
        val idx =
          // A row with the same path as the row before it reuses the current index, and any other
          // row advances the manager to the next one.
          if (isSamePath(prevDoc.doc, rowDoc.doc)) idxManager.getCurrent
          else idxManager.getNext
        rowDoc.updateIdx(idx)
    }
  }
}
