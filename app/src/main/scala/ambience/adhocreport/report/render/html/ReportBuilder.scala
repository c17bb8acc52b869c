/*
 * Builds MongoDB aggregation pipelines that pick and order precomputed report rows, plus small
 * helpers for rendering and debugging. The trait sets what an implementation must supply:
 * pipelines for the live view and for export, pipelines for long-text fields, and the step that
 * turns fetched documents into a virtual DOM node. The companion provides two shared pipelines.
 * aggShowAll keeps every plain row plus whichever header and footer rows the request enables.
 * aggWithPagination keeps a single page selected by a rowIdx range. Both then append the sort
 * stages that buildSortAgg returns for sortLevel 1.
 */
package ambience.adhocreport.report.render.html

import ambience.adhocreport.Model._
import ambience.adhocreport.report.agg.AggUtil._
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.stream.RowType
import com.alvator.coredata.Data.{Type, Schema}
import com.alvator.mongodb.BsonTransform
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.VElement
import io.circe.Json
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Aggregates}

trait ReportBuilder {

  import ReportBuilder._

  //build the agg for live view (in-app view)
  def buildAgg(request: ReportRequest, pageInfo: PageInfo, schema: Schema): List[Bson]

  def buildAggExport(request: ReportRequest, exportType: ExportType): List[Bson]

  def buildReport(docs: List[Document], renderCxt: RenderContext): VNode

  def buildAggLongText(
      request: ReportRequest
    , schema : Schema
  ): List[LongTextAgg]

}

object ReportBuilder {

  /**
   * Pairs one field with the pipeline that serves its long text and with the field's data type.
   * dump prints the stages as JSON, joined by a comma and a newline.
   */
  final case class LongTextAgg(
      fieldName: FieldName
    , agg: List[Bson]
    , dataType: Type
  ) {
    def dump(): Unit = {
      val str = agg.map(_.toBsonDocument.toJson).mkString(",\n")
      println(str)
    }
  }

  def aggShowAll(request: ReportRequest): List[Bson] = {
    val ops = aggAllHeaderAllFooter(request) ++ aggHeadersFooters(request)
    // Plain rows are always added, so the or-filter below never gets an empty list of conditions.
    // Each entry is an equality document on the type field.
    val rowAgg = ops ++ List(BsonDocument("type" -> BsonString(RowType.Row.id)))
    val sortLevel = List("sortLevel" -> Json.fromInt(1))

    val sortLevelAgg =
      buildSortAgg(request, sortLevel)
        .map(j => BsonDocument(j.noSpaces))

    // The match stage comes first, so only the chosen row types reach the sort stages.
    Aggregates.`match`(Filters.or(rowAgg: _*)) +: sortLevelAgg
  }

  def aggWithPagination(request: ReportRequest, pageInfo: PageInfo): List[Bson] = {
    val sortLevel = List("sortLevel" -> Json.fromInt(1))

    val allSortAgg =
      buildSortAgg(request, sortLevel)
        .map(j => BsonDocument(j.noSpaces))

    matchAgg(request) +: allSortAgg
  }

  def setIdxAttr(row: VElement, idx: Int): VElement = {
    row.attr("data-row-idx", idx.toString)
  }

  def debugAgg(agg: List[Bson], debugSource: String = ""): Unit = {
    println(s"$debugSource agg#")
    val strAgg = agg.map(d => BsonTransform.toJson(d.toBsonDocument)).mkString(",")
    println(strAgg)
  }

  private def matchAgg(request: ReportRequest): Bson = {
    val rowPerPage = request.getDisplay.value
    // showingPage counts from zero. With 20 rows per page and showingPage 2, rows with rowIdx 40
    // to 59 are kept, because the upper bound is exclusive.
    val startRow = rowPerPage * request.showingPage
    val endRow = startRow + rowPerPage

    // A document without a rowIdx field never matches, so only indexed rows make it onto a page.
    val filters = List(
        Filters.exists("rowIdx")
      , Filters.gte("rowIdx", startRow)
      , Filters.lt("rowIdx", endRow)
    )

    Aggregates.`match`(Filters.and(filters: _*))
  }

  private def aggAllHeaderAllFooter(request: ReportRequest): List[Bson] = {
    val table = request.tableProperties
    def buildDoc(rowType: RowType.RowType): Bson = {
      BsonDocument("type" -> BsonString(rowType.id))
    }

    // The grand header and grand footer are only selected when the table properties mark them as
    // shown.
    val allHeader = if (table.allHeader.show) Some(buildDoc(RowType.AllHeader)) else None
    val allFooter = if (table.allFooter.show) Some(buildDoc(RowType.AllFooter)) else None
    allHeader.toList ++ allFooter.toList
  }

  private def aggHeadersFooters(request: ReportRequest): List[BsonDocument] = {
    def buildDoc(rType: RowType.RowType, idx: Int): BsonDocument = BsonDocument(
        "type" -> BsonString(rType.id)
      , "level" -> BsonInt32(idx + 1) //starts from 1
    )
    // With fields but no groups, a single footer is produced at level fields.length. For example,
    // three fields give level 2 here, and buildDoc adds 1 to make 3.
    if (request.groups.isEmpty && request.fields.nonEmpty) {
      val fieldsWithFn = request.fields.filter(_.function.name.nonEmpty)
      val level = request.fields.length - 1
      List(buildDoc(RowType.Footer, level))
    } else {
      // A group's level is its index plus one, so the first group is level 1. All headers come
      // before all footers, and a group that hides both adds nothing. With no groups and no
      // fields, the result is empty.
      val groupZipped = request.groups.zipWithIndex
      val headers = groupZipped
        .filter(_._1.properties.showHeader)
        .map(_._2)
        .map { idx =>
          buildDoc(RowType.Header, idx)
        }
      val footers = groupZipped
        .filter(_._1.properties.showFooter)
        .map(_._2)
        .map { idx =>
          buildDoc(RowType.Footer, idx)
        }

      headers ++ footers
    }
  }

}
