/*
 * Builds the MongoDB aggregation stages that select and order rows for a drill-down report table.
 * Each of mainTable, groupTable and fieldTable ORs together a list of match documents, ANDs it
 * with an optional page range on rowIdx, and follows the resulting $match with a $sort on
 * sortLevel and the group sort keys. Drill-down path values arrive as JSON and are converted to
 * BSON by the declared type of the matching schema field.
 */
package ambience.adhocreport.report.render.html.drilldown

import ambience.adhocreport.Model
import ambience.adhocreport.Model.ReportRequest
import ambience.adhocreport.report.agg.AggUtil
import ambience.adhocreport.report.stream.RowType
import com.alvator.coredata.Data
import io.circe.Json
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.model.{Aggregates, Filters}

object DrillDownAgg {

  /**
   * Shared key/value pairs that the match builders reuse to pick header or footer rows and a
   * nesting level.
   */
  private lazy val HeaderBson = "type" -> BsonString(RowType.Header.id)
  private lazy val FooterBson = "type" -> BsonString(RowType.Footer.id)
  private lazy val LevelBson = (l: Int) => "level" -> BsonInt32(l)

  def mainTable(request: ReportRequest) : List[Bson] = {
    val groupMatch = Filters.or(mainTableMatchAgg(request): _*)
    // When paginationAgg returns None, the AND holds only the row-type match.
    val filters = groupMatch +: paginationAgg(request).toList
    List(
      Aggregates.`match`(Filters.and(filters: _*)),
      groupSortAgg(request)
    )
  }

  def groupTable(request: ReportRequest, schema: Data.Schema) : List[Bson] = {
    val groupMatch = Filters.or(groupMatchAgg(request, schema) : _*)
    val filters = groupMatch +: paginationAgg(request).toList
    List(
      Aggregates.`match`(Filters.and(filters: _*)),
      groupSortAgg(request)
    )
  }

  def fieldTable(request: ReportRequest, schema: Data.Schema) : List[Bson] = {
    val fieldMatch = Filters.or(fieldMatchAgg(request, schema) : _*)
    val filters = fieldMatch +: paginationAgg(request).toList
    List(
      Aggregates.`match`(Filters.and(filters: _*)),
      fieldSortAgg(request)
    )
  }

  /**
   * The top level always matches level-1 headers. Grand header and footer rows are added as
   * separate alternatives only when they are shown, so up to three documents result.
   */
  def mainTableMatchAgg(request: ReportRequest): List[Bson] = {
    val allHeader = if (request.tableProperties.allHeader.show)
      List("type" -> BsonString(RowType.AllHeader.id))
    else List()

    val allFooter = if (request.tableProperties.allFooter.show)
      List("type" -> BsonString(RowType.AllFooter.id))
    else List()

    val allFooterAllHeaderBsons = (allHeader ++ allFooter).map(BsonDocument(_))
    BsonDocument(HeaderBson, LevelBson(1)) :: allFooterAllHeaderBsons
  }

  def groupMatchAgg(request: ReportRequest, schema: Data.Schema): List[Bson] = {

    // With a path of two values, level is 2 and the first two group names are zipped with those
    // values. The second group's settings decide whether its level-2 header and footer are
    // matched. Level-3 headers are always matched. With an empty path, lift(-1) yields None,
    // leaving only level-1 headers with no field constraints.
    val level = request.drillDownPath.length
    val pathValues = request.drillDownPath.values
    val relatedPath = request.groups.take(level).map(_.name)
    // Names absent from the schema are dropped by flatMap, so they add no constraint.
    val matchFields = relatedPath.zip(pathValues).flatMap(x => toBson(x._1, x._2, schema))
    val groupOpt = request.groups.lift(level - 1)
    val showHeader = groupOpt.exists(_.properties.showHeader)
    val showFooter = groupOpt.exists(_.properties.showFooter)

    val matchHeader = if (showHeader) matchFields ++ List(HeaderBson, LevelBson(level)) else List()
    val matchHeaderRow = matchFields ++ List(HeaderBson, LevelBson(level+1))
    val matchFooter = if (showFooter) matchFields ++ List(FooterBson, LevelBson(level)) else List()

    List(
      matchHeader,
      matchHeaderRow,
      matchFooter,
    ).filter(_.nonEmpty).map(BsonDocument(_))
  }

  def fieldMatchAgg(request: ReportRequest, schema: Data.Schema): List[Bson] = {

    val pathValues = request.drillDownPath.values
    // Groups come before fields, and zip stops at the shorter list, so only as many columns as
    // path values are constrained.
    val relatedPath = (request.groups ++ request.fields).map(_.name)
    val matchFields = relatedPath.zip(pathValues).flatMap(x => toBson(x._1, x._2, schema))

    val matchRow = matchFields ++ List("type" -> BsonString(RowType.Row.id))
    // The footer alternative carries no level, so footers at any level with these field values
    // match.
    val matchFooter = matchFields ++ List(FooterBson)

    List(
      matchRow,
      matchFooter,
    ).map(BsonDocument(_))
  }

  def fieldSortAgg(request: ReportRequest) : Bson = {
    val groupSort = request.groups.flatMap(group => AggUtil.sortInt(group.columnProperties.sort, isGroup = true)
      .map(group.name.value -> BsonInt32(_)))
    // sortLevel sorts ascending first, then the groups in order. Groups for which AggUtil.sortInt
    // gives None are left out of the sort.
    val sortLevelIdx = "sortLevel" -> BsonInt32(1)
    Aggregates.sort(BsonDocument(sortLevelIdx :: groupSort))
  }

  def groupSortAgg(request: ReportRequest) : Bson = {
    val groupSort = request.groups.flatMap(group => AggUtil.sortInt(group.columnProperties.sort, isGroup = true)
      .map(group.name.value -> BsonInt32(_)))
    val sortLevelIdx = "sortLevel" -> BsonInt32(1)
    Aggregates.sort(BsonDocument(sortLevelIdx :: groupSort))
  }

  def paginationAgg(request: ReportRequest): Option[Bson] = {
    // PreviewAll turns off the page filter entirely.
    if (request.preview == Model.PreviewAll) None
    else {
      val rowPerPage = request.getDisplay.value
      // With 25 rows per page and showingPage 2, the filter keeps rowIdx values 50 to 74.
      // Documents lacking rowIdx are excluded.
      val startRow = rowPerPage * request.showingPage
      val endRow = startRow + rowPerPage
      val rangeFilter = Filters.gte("rowIdx", startRow)
      val rangeFilter2 = Filters.lt("rowIdx", endRow)
      val existRowIdx = Filters.exists("rowIdx")
      Some(Filters.and(existRowIdx, rangeFilter, rangeFilter2))
    }
  }

  def toBson(fieldName: String, value: Json, schema: Data.Schema)
  : Option[(String, BsonValue)] = {
    schema.fields.find(_.name == fieldName)
      .map { d =>
        // A value that cannot be read as the schema type is matched as BsonNull rather than being
        // skipped.
        fieldName -> toBsonOpt(value, d.dataType).getOrElse(BsonNull())
      }
  }

  def toBsonOpt(value: Json, dataType: Data.Type) : Option[BsonValue]= {

    import Data._
    dataType match {
      case StringType => value.asString.map(BsonString(_))
      case BooleanType => value.asBoolean.map(BsonBoolean(_))
      case Int32Type => value.asNumber.flatMap(_.toInt).map(BsonInt32(_))
      case Int64Type => value.asNumber.flatMap(_.toBigInt).map(d => BsonInt64(d.toLong))
      case DoubleType => value.asNumber.map(_.toDouble).map(BsonDouble(_))
      case DecimalType => value.asNumber.flatMap(_.toBigDecimal).map(BsonDecimal128(_))
      case IsoLocalDateType => value.asString.map(BsonString(_))
      case IsoLocalTimeType => value.asString.map(BsonString(_))
      case TimestampType => value.asNumber.flatMap(_.toLong).map(BsonDateTime(_))
      // Unsupported types are only printed and return None, which toBson turns into a null match.
      case unknownType =>
        println(s"Unsupported type $unknownType: $value")
        None
    }
  }
}
