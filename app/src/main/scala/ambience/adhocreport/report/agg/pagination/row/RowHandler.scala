/*
 * Builds the MongoDB pipeline that picks and orders the rows of a paginated report: one match
 * stage ORs header, footer, grand-total and filtered data-row conditions, then rows are sorted by
 * sortLevel and element index and trimmed to id, sortLevel, type and level. Implementations supply
 * the request, the page size and how matched documents become indexed RowDocs. Indices come from
 * one IndexManager per instance, which the page-break helpers read and advance.
 */
package ambience.adhocreport.report.agg.pagination.row

import ambience.adhocreport.Model.{FieldName, FilterContains, FilterRange, FilterSet, Path, ReportRequest}
import ambience.adhocreport.report.Path2
import ambience.adhocreport.report.agg.pagination.PageManager.RowDoc
import ambience.adhocreport.report.render.html.rowrec.Util
import ambience.adhocreport.report.stream.RowType.RowType
import ambience.adhocreport.report.stream.{ElxIdxUtil, RowType, IndexManager}
import com.alvator.coredata.AggregationBuilder
import com.alvator.mongodb.JsonTransformer
import io.circe.Json
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonInt32, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Sorts, Projections, Aggregates, Filters}

trait RowHandler {

  /**
   * Mutable counter shared by idxReminder, isNewPage and skip2Row, so their results depend on the
   * order of earlier calls.
   */
  val idxManager = new IndexManager

  def request: ReportRequest

  def prepareIndexedRow(docs: List[Document]): List[RowDoc]

  def rowPerPage: Int

  def agg: List[Bson] = {
    val projectAgg = Aggregates.project(Projections.include("_id", "sortLevel", "type", "level"))
    val sortAgg    = Aggregates.sort(Sorts.ascending("sortLevel", ElxIdxUtil.elxIdx))
    getMatchAgg :: sortAgg :: projectAgg :: Nil
  }

  /**
   * Position inside the current page, e.g. current 25 with 10 rows per page gives 5; rowPerPage
   * must be nonzero or the modulo throws ArithmeticException.
   */
  protected def idxReminder: Int = idxManager.getCurrent % rowPerPage
  protected def isNewPage: Boolean = idxReminder == 0
  // skips two indices, then assigns the next one to the row
  protected def skip2Row(rowDoc: RowDoc): RowDoc = {
    idxManager.skipIdx(2)
    rowDoc.updateIdx(idxManager.getNext)
  }

  protected def getMatchAgg: Bson = {
    // Order here does not change what matches, because all conditions are joined with OR.
    val rowFilters = (matchAllHeader.toList ++ matchHeaders ++ matchFooters) ++ matchAllFooter.toList
    val all = rowFilters :+ dataFilters
    Aggregates.`match`(Filters.or(all:_*))
  }

  protected def dataFilters: Bson = {
    // FilterRange adds no condition, and FilterContains adds none when its value is not a string.
    val jsonAggOpt = request.filters.flatMap { schemaField =>
      schemaField.fieldFilter match {
        case FilterSet(values)               => in(schemaField.field.name, values)
        case FilterContains(value) => value.asString.map(AggregationBuilder.contains(schemaField.field.name, _, true))
        case _: FilterRange                  => Nil
      }
    }
    val dataFilterAgg = jsonAggOpt.map(JsonTransformer.toBson).map(_.asDocument)
    // The Row type condition is always ANDed in, so with no usable filters every data row matches.
    val all = dataFilterAgg :+ BsonDocument("type" -> BsonString(RowType.Row.id))
    Filters.and(all: _*)
  }

  /**
   * For name city and values A and B this yields {"city": {"$in": ["A", "B"]}}; empty values give
   * None, so no clause is added.
   */
  def in(name: FieldName, values: Seq[Json]): Option[Json] = {
    if(values.isEmpty)
      None
    else
      Some(Json.fromFields(List(name.value -> Json.fromFields(List("$in" -> Json.fromValues(values))))))
  }

  protected def matchHeaders: List[Bson] = {
    request.groups.zipWithIndex.filter { case (group, index) => group.properties.showHeader }.map { case (group, index) =>
      // Levels are 1-based: the second group (index 1) matches headers with level 2.
      BsonDocument("type" -> BsonString(RowType.Header.id), "level" -> BsonInt32(index + 1))
    }
  }

  protected def matchFooters: List[Bson] = {
    request.groups match {
      // With no groups, no level is given, so every footer row matches.
      case Nil  => BsonDocument("type"  -> BsonString(RowType.Footer.id)) :: Nil
      case list => list.zipWithIndex.filter { case (group, index) => group.properties.showFooter }.map { case (group, index) =>
        BsonDocument("type" -> BsonString(RowType.Footer.id), "level" -> BsonInt32(index + 1))
      }
    }
  }

  protected def matchAllHeader: Option[Bson] = {
    if(request.tableProperties.allHeader.show) {
      Some(rowTypeBson(RowType.AllHeader))
    } else None
  }

  protected def matchAllFooter: Option[Bson] = {
    if(request.tableProperties.allFooter.show) {
      Some(rowTypeBson(RowType.AllFooter))
    } else None
  }
  
  protected def rowTypeBson(rowType: RowType): Bson = BsonDocument("type" -> BsonString(rowType.id))

  protected def isSamePath(doc1: Document, doc2: Document): Boolean = {
    val path  = getPath(doc1)
    val path1 = getPath(doc2)
    path == path1
  }

  protected def getPath(doc: Document): Path = {
    val groupNames = request.groups.map(_.name.value)
    val path = Path2.apply(doc, groupNames) 
    // Special sort values are dropped, so two rows whose group values differ only in those count
    // as the same path.
    Path(path.values.filterNot(Util.isSpecialSortValue)) 
  }

}

object RowHandler {
  /**
   * Selects and indexes nothing: the pipeline is empty and no rows are produced.
   */
  final case class EmptyHandler(request: ReportRequest) extends RowHandler {
    override val rowPerPage: Int = 0
    override def agg: List[Bson] = Nil
    override def prepareIndexedRow(docs: List[Document]): List[RowDoc] = Nil
  }
}
