/*
 * Builds the MongoDB match-and-sort pipeline and the row numbering for a drill-down report. It
 * picks one of four layouts from whether the request has groups and fields, and, when it has
 * groups, from a table type derived from the drill-down path length and the group count. agg and
 * prepareIndexedRow branch the same way, so rows are numbered by the same layout that selected
 * them. Numbering walks the documents in order, compares each with the one before, and draws
 * indexes from idxManager, skipping slots at the start and on new pages.
 */
package ambience.adhocreport.report.agg.pagination.row

import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.ReportDisplay
import ambience.adhocreport.report.agg.pagination.PageManager.RowDoc
import ambience.adhocreport.report.render.html.drilldown.DrillDownAgg._
import ambience.adhocreport.report.render.html.drilldown.DrillDownReport.{FieldTable, GroupTable, MainTable, TableType, getTableType}
import ambience.adhocreport.report.stream.RowType
import com.alvator.coredata.Data.Schema
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Aggregates.`match`
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.or

class DrillDownRow(
  val request: ReportRequest, schema: Schema
) extends RowHandler {

  /**
   * Lazy, so the type is computed once per instance and then reused by both agg and
   * prepareIndexedRow.
   */
  private lazy val tableType: TableType = getTableType(request.drillDownPath.length, request.groups.length)

  /**
   * Pair of (has groups, has fields), matched in the same shape by agg and prepareIndexedRow.
   */
  private lazy val groupFieldNonEmpty = (request.groups.nonEmpty, request.fields.nonEmpty)

  lazy val rowPerPage: Int = ReportDisplay.fromString(request.display).value

  /**
   * With no groups and no fields the pipeline is empty. Fields without groups get a plain row
   * match. Any request with groups, even one with no fields, is routed by table type.
   */
  override def agg: List[Bson] = groupFieldNonEmpty match {
    case (false, false)         => Nil
    case (false, _)             => fieldNoGroupAgg(request)
    case (_, _) => tableType match {
      case MainTable            => mainTableAgg(request)
      case GroupTable           => groupTableAgg(request)
      case FieldTable           => fieldTableAgg(request)
    }
  }

  def prepareIndexedRow(docs: List[Document]): List[RowDoc] = groupFieldNonEmpty match {
    case (false, false)     => Nil
    case (false, _)         => prepareIndexedRowFieldNoGroupTable(docs: List[Document])
    case (_, _)             => tableType match {
      case MainTable        => prepareIndexedRowMainTable(docs: List[Document])
      case GroupTable       => prepareIndexedRowGroupTable(docs: List[Document])
      case FieldTable       => prepareIndexedRowFieldTable(docs: List[Document])
    }
  }

  private
  def prepareIndexedRowMainTable(docs: List[Document]): List[RowDoc] = {

    // Seeded with a synthetic First-typed document so the first real row sees RowType.First as its
    // predecessor.
    var prevDoc = RowDoc( Document("type" -> BsonString( RowType.First.id )) )

    // List.map runs strictly in order, so prevDoc always holds the element just before the current
    // one.
    docs.map(RowDoc(_)).map(
      rowDoc => {
        val indexed = (prevDoc.rowType, rowDoc.rowType) match {
          // A header arriving straight after the start gets two free slots before it.
          case (RowType.First, RowType.AllHeader | RowType.Header) => skip2Row(rowDoc)
          case _ if isNewPage => skip2Row(rowDoc)
          // A row with the same path as its predecessor reuses the current index instead of
          // advancing.
          case _ if isSamePath(prevDoc.doc, rowDoc.doc) => rowDoc.updateIdx( idxManager.getCurrent )
          case _ => rowDoc.updateIdx( idxManager.getNext )
        }
        prevDoc = rowDoc
        indexed
      }
    )

  }

  private
  def prepareIndexedRowGroupTable(docs: List[Document]): List[RowDoc] = {

    var prevDoc = RowDoc( Document("type" -> BsonString( RowType.First.id )) )

    docs.map(RowDoc(_)).map(
      rowDoc => {
        val indexed = prevDoc.rowType match {
          // The first row and each new page leave three slots before the row; every other row
          // takes the next index.
          case RowType.First                    => skip3Row(rowDoc)
          case _ if isNewPage => skip3Row(rowDoc)
          case _                                  => rowDoc.updateIdx( idxManager.getNext )
        }
        prevDoc = rowDoc
        indexed
      }
    )

  }

  private
  def prepareIndexedRowFieldTable(docs: List[Document]): List[RowDoc] =
    // Field tables number their rows exactly like group tables.
    prepareIndexedRowGroupTable(docs)

  private
  def prepareIndexedRowFieldNoGroupTable(docs: List[Document]): List[RowDoc] = {

    var prevDoc = RowDoc( Document("type" -> BsonString( RowType.First.id )) )

    docs.map(RowDoc(_)).map(
      rowDoc => {
        val indexed = prevDoc.rowType match {
          case RowType.First                    => skip2Row(rowDoc)
          case _ if isNewPage => skip2Row(rowDoc)
          case _                                  => rowDoc.updateIdx( idxManager.getNext )
        }
        prevDoc = rowDoc
        indexed
      }
    )

  }

  // Leaves three index slots free before the row
  private
  def skip3Row(rowDoc: RowDoc): RowDoc = {

    // The skip has to come before getNext so the gap falls ahead of this row.
    idxManager.skipIdx(3)
    rowDoc.updateIdx(idxManager.getNext)

  }

  private
  def mainTableAgg(request: ReportRequest): List[Bson] = {

    // Each condition from mainTableMatchAgg is an alternative, so a document passes if it matches
    // any one of them.
    val matchAgg = `match`(or( mainTableMatchAgg(request): _* ))
    val sortAgg  = groupSortAgg(request)

    List(matchAgg, sortAgg)

  }

  private
  def groupTableAgg(request: ReportRequest): List[Bson] = {

    val matchAgg = `match`(or( groupMatchAgg(request, schema): _* ))
    val sortAgg  = groupSortAgg(request)

    List(matchAgg, sortAgg)

  }

  private
  def fieldTableAgg(request: ReportRequest): List[Bson] = {

    val matchAgg = `match`(or( fieldMatchAgg(request, schema): _* ))
    // Field tables sort with fieldSortAgg, whereas main and group tables use groupSortAgg.
    val sortAgg  = fieldSortAgg(request)

    List(matchAgg, sortAgg)

  }

  private
  def fieldNoGroupAgg(request: ReportRequest): List[Bson] = {

    // Only documents whose type is Row pass, so no header-typed documents reach this layout.
    val matchAgg = `match`(Filters.eq("type", BsonString( RowType.Row.id )))
    val sortAgg  = fieldSortAgg(request)

    List(matchAgg, sortAgg)

  }

}
