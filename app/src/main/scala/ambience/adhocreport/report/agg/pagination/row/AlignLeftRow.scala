/*
 * Assigns each report row document its index in a left-aligned paginated layout. prepareIndexedRow
 * walks the documents in order and pairs each one's row type with the type of the one before it.
 * insertSkippedRowIdx turns that pair into a helper that takes an index from the shared
 * idxManager, sometimes after calling skipIdx first. Because idxManager is mutated on every call,
 * the documents must be handled one at a time, in order.
 */
package ambience.adhocreport.report.agg.pagination.row

import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.report.agg.pagination.PageManager.RowDoc
import ambience.adhocreport.report.stream.RowType._
import ambience.adhocreport.ReportDisplay
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

class AlignLeftRow(val request: ReportRequest) extends RowHandler {

  override def prepareIndexedRow(docs: List[Document]): List[RowDoc] = {

    // each row's index depends on the type of the row before it
    var prevDoc = RowDoc(org.mongodb.scala.bson.Document("type" -> BsonString(First.id)))

    // List.map runs left to right, which keeps the idxManager calls in document order.
    docs.map(RowDoc(_)).map { rowDoc =>
      val rowDoc2 = insertSkippedRowIdx(prevDoc, rowDoc)
      // The unindexed input is kept as the previous document, since only its type and level are
      // read.
      prevDoc = rowDoc
      rowDoc2
    }
  }

  lazy val rowPerPage = {
    ReportDisplay.fromString(request.display).value
  }

  lazy val totalHeaders = request.groups.length

  /**
   * The first matching case wins, so (First, _) only catches what the two earlier First cases
   * miss. Any unlisted pair, such as (Header, Footer), gets the next index with no skip.
   */
  private def insertSkippedRowIdx(prevDoc: RowDoc, rowDoc: RowDoc): RowDoc = (prevDoc.rowType, rowDoc.rowType) match {
    case (First, Row) => skip2Row(rowDoc)
    case (First, AllHeader) => skip3Row(rowDoc)
    case (First, _) => firstPage(rowDoc)
    case (Header, Header) => headerHeader(prevDoc, rowDoc)
    case (Header, Row) => headerRow(rowDoc)
    case (Row, Row) => rowRow(rowDoc)
    case (Row, Header) => rowHeader(rowDoc)
    case (Row, Footer) => rowFooter(rowDoc)
    case (Footer, Header) => footerHeader(rowDoc)
    case (Footer, Footer) => footerFooter(prevDoc, rowDoc)
    case (Footer, Row) => footerRow(rowDoc)
    case (Footer, AllFooter) => footerAllFooter(rowDoc)
    case _ => noSkipIdx(rowDoc)
  }

  /**
   * The checks run in order: a new page first, then one slot left, then two. With rowPerPage 20
   * and idxReminder 18, two slots remain, so skip2Row is used.
   */
  private def footerAllFooter(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip2Row(rowDoc)
    else if (isLast) skip3Row(rowDoc)
    else if ((rowPerPage - idxReminder) == 2) skip2Row(rowDoc)
    else noSkipIdx(rowDoc)
  }

  private def footerRow(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip2Row(rowDoc)
    else if (idxReminder == 0) skip2Row(rowDoc)
    else if (isLast) skip3Row(rowDoc)
    else skip1Row(rowDoc)
  }

  /**
   * Consecutive footers at the same level reuse the current index instead of taking the next one.
   */
  private def footerFooter(prevDoc: RowDoc, rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip2Row(rowDoc)
    else if (rowDoc.level == prevDoc.level) rowDoc.updateIdx(idxManager.getCurrent)
    else noSkipIdx(rowDoc)
  }

  private def footerHeader(rowDoc: RowDoc): RowDoc = {
    if (isLast) skip2Row(rowDoc)
    else skip1Row(rowDoc)
  }

  private def rowFooter(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip1Row(rowDoc)
    else noSkipIdx(rowDoc)
  }

  private def rowHeader(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip1Row(rowDoc)
    else noSkipIdx(rowDoc)
  }

  private def rowRow(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) skip2Row(rowDoc)
    else rowDoc.updateIdx(idxManager.getNext)
  }

  private def headerHeader(prevDoc: RowDoc, rowDoc: RowDoc): RowDoc = {
    if (isNewPage)
      skip1Row(rowDoc)
    else if (rowDoc.level == prevDoc.level)
      rowDoc.updateIdx(idxManager.getCurrent)
    else
      rowDoc.updateIdx(idxManager.getNext)
  }

  private def firstPage(rowDoc: RowDoc): RowDoc = {
    idxManager.skipIdx()
    rowDoc.updateIdx(idxManager.getNext)
  }

  /**
   * On a new page this inlines a two-step skip before taking the next index.
   */
  private def headerRow(rowDoc: RowDoc): RowDoc = {
    if (isNewPage) {
      idxManager.skipIdx(2)
      rowDoc.updateIdx(idxManager.getNext)
    } else if (isLast) skip3Row(rowDoc)
    else skip1Row(rowDoc)
  }

  private def skip1Row(rowDoc: RowDoc): RowDoc = {
    idxManager.skipIdx()
    rowDoc.updateIdx(idxManager.getNext)
  }

  private def skip3Row(rowDoc: RowDoc): RowDoc = {
    idxManager.skipIdx(3)
    rowDoc.updateIdx(idxManager.getNext)
  }

  private def noSkipIdx(rowDoc: RowDoc): RowDoc = {
    rowDoc.updateIdx(idxManager.getNext)
  }

  /**
   * True when exactly one slot is left on the page, for example rowPerPage 25 and idxReminder 24.
   */
  private def isLast: Boolean = {
    (rowPerPage - idxReminder) == 1
  }
}
