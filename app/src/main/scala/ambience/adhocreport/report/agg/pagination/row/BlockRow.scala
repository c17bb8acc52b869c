/*
 * Assigns page-row indices to report documents for block display, with the rows per page taken
 * from the request's display setting. prepareIndexedRow wraps each document and walks them in
 * order, handing each one with its predecessor to insertSkippedRowIdx, which picks an index rule
 * from the (previous type, current type) pair. Index state lives in the inherited idxManager, so
 * documents must be processed in list order.
 */
package ambience.adhocreport.report.agg.pagination.row

import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.ReportDisplay
import ambience.adhocreport.report.agg.pagination.PageManager.RowDoc
import ambience.adhocreport.report.stream.RowType._
import org.mongodb.scala.bson.{BsonString, Document}

class BlockRow(val request: ReportRequest) extends RowHandler {
  /**
   * Lazy, so the display string is only parsed when a header or footer comparison first needs it.
   */
  lazy val rowPerPage: Int = ReportDisplay.fromString(request.display).value

  override def prepareIndexedRow(docs: List[Document]): List[RowDoc] = {
    // Each row is indexed relative to the row before it; the first row follows a synthetic "First" marker.
    var prevDoc = RowDoc(Document("type" -> BsonString(First.id)))
    docs
      .map(RowDoc(_))
      .map { rowDoc =>
        val indexed = insertSkippedRowIdx(prevDoc, rowDoc)
        // The predecessor is advanced after indexing, so the next document is matched against this
        // one's type and level.
        prevDoc = rowDoc
        indexed
      }
  }

  private def insertSkippedRowIdx(prevDoc: RowDoc, rowDoc: RowDoc): RowDoc = {
    val prevType = prevDoc.rowType
    val currType = rowDoc.rowType

    // The new-page check comes before type matching, so any pair of types goes through skip2Row
    // while it holds.
    if (isNewPage) {
      skip2Row(rowDoc)
    } else {
      (prevType, currType) match {
        case (First, _) => skip2Row(rowDoc)

        case (Header, Header) => headerAndHeader(rowDoc, prevDoc)

        case (Footer, Row) => footerRow(rowDoc)
        case (Footer, Footer) => footerAndFooter(rowDoc, prevDoc)
        case (Footer, Header) => footerToHeader(rowDoc)

        // Pairs such as (Row, Row) or (Header, Row) just take the next index.
        case _ =>
          rowDoc updateIdx idxManager.getNext
      }

    }
  }

  private def footerRow(rowDoc: RowDoc) = {
    // A footer followed by a row skips one index before the new-page check, so the check sees the
    // advanced position.
    idxManager.skipIdx()
    if (isNewPage) {
      skip2Row(rowDoc)
    } else {
      rowDoc updateIdx idxManager.getNext
    }
  }

  private def footerToHeader(rowDoc: RowDoc) = {
    idxManager.skipIdx()
    if (isNewPage) {
      skip2Row(rowDoc)
    } else {
      rowDoc updateIdx idxManager.getNext
    }
  }

  private def footerAndFooter(rowDoc: RowDoc, prevDoc: RowDoc) = {
    // The document is left untouched only when both are on the same level and idxReminder equals
    // rowPerPage; otherwise it reuses the current index instead of advancing.
    val isSameLevel = rowDoc.isLevel(prevDoc.level) && idxReminder == rowPerPage

    if (isSameLevel) {
      rowDoc
    } else {
      rowDoc updateIdx idxManager.getCurrent
    }
  }

  private def headerAndHeader(rowDoc: RowDoc, prevDoc: RowDoc): RowDoc = {
    val isSameLevel = rowDoc.isLevel(prevDoc.level) && idxReminder == rowPerPage

    if (isSameLevel) {
      rowDoc
    } else {
      rowDoc updateIdx idxManager.getCurrent
    }
  }
}
