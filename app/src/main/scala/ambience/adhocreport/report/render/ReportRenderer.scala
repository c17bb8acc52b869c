package ambience.adhocreport.report.render

import ambience.adhocreport.AdHocReportModule.AdhocReportContext
import ambience.adhocreport.Model._
import ambience.adhocreport.Util.{Id, OriginalId}
import ambience.adhocreport.`export`.UnitDim.Dim
import ambience.adhocreport.report.agg.pagination.PageManager
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfo
import ambience.adhocreport.report.db.AdhocReportDB.fetchReportData
import ambience.adhocreport.report.render.html.ReportBuilder
import ambience.adhocreport.report.render.html.alignleft.AlignLeftReport
import ambience.adhocreport.report.render.html.block.BlockReport
import ambience.adhocreport.report.render.html.drilldown.DrillDownReport
import ambience.adhocreport.report.render.html.summary.SummaryReport
import ambience.module.UserDB
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.Error
import com.alvator.coredata.Data.{Schema, Type, Unknown}
import com.alvator.coredata.Format
import com.alvator.mongodb.BsonUtils
import com.alvator.vdom.VNode
import io.circe.Json
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

class ReportRenderer(cxt: AdhocReportContext, schema: Schema) {
  import cxt._
  import ReportRenderer._

  def buildReport(): Task[Either[LogMessage, VNode]] = {
    getReportBuilder(request.layoutType) match {
      case Some(reportBuilder) =>
        for {
          // These steps run one after another. getDocs needs pageInfo, so paging must resolve
          // before any data is fetched.
          pageInfo     <- new PageManager(request, reportBuilder, schema).getRowIndexingResult
          docs         <- getDocs(request, reportBuilder, pageInfo, user)
          longContents <- getLongContent(request, reportBuilder, schema, user)
          report       <- Task {
            // The limit only applies after every row is fetched. A count equal to limitRecords
            // still renders, and only a larger count gives the error.
            if (docs.length > limitRecords) errBuildReport(docs.length, limitRecords)
            else buildReport(reportBuilder, docs, pageInfo, longContents)
          }
        } yield report
      // errGetReportBuilder already returns a Task, so both branches have the same type and an
      // unknown layout never throws.
      case None => errGetReportBuilder(request.layoutType)
    }
  }

  def getLongContent(request: ReportRequest, reportBuilder: ReportBuilder, schema: Schema, user: UserDB.User): Task[List[TextContentWidth]] = {
    val lsAgg = reportBuilder.buildAggLongText(cxt.request, schema)
    val allLongTextTasks = lsAgg map { textAgg =>
      for {
        docs   <- fetchReportData(request.cltnName, textAgg.agg, user).toListL
        widest = {
          val contents = docs flatMap { doc =>
            // Only the _id of each aggregated row is used as the text, and rows without _id
            // contribute nothing.
            BsonUtils.get(doc, "_id")
          }
          val (bson, textWidth) = TextWidthCalculator.getWidestText(contents)
          TextContentWidth(textAgg.fieldName, bson, textWidth)
        }
      } yield widest
    }
    // Results keep the order of lsAgg, one per long-text field. With no long-text fields this
    // yields an empty list.
    Task.sequence(allLongTextTasks)
  }

  def getDocs(request: ReportRequest, reportBuilder: ReportBuilder, pageInfo: PageInfo, user: UserDB.User): Task[List[Document]] = {
    val agg = reportBuilder.buildAgg(request, pageInfo, schema)
    fetchReportData(request.cltnName, agg, user).toListL
  }

  private def errBuildReport(docsLength: Int, limitRecords: Int): Left[Error, VNode] =
    Left(Error(s"Unable to render report. Total records($docsLength) over limit ($limitRecords)"))

  //noinspection TypeAnnotation
  private def errGetReportBuilder(layoutType: LayoutType) = Task.now {
    Left(Error(s"Unable to build report for layout type:$layoutType"))
  }

  private def buildReport(builder: ReportBuilder, docs: List[Document], pageInfo: PageInfo, longContents: List[TextContentWidth]): Right[Error, VNode] = {
    val renderCxt = buildRenderContext(request, schema, pageInfo, longContents)
    // The _id rewrite happens after the limit check and only on rows passed to the builder.
    val docs2     = docs.map(handleId(request.hasOriginalId))
    Right(builder.buildReport(docs2, renderCxt))
  }

  private def buildRenderContext(request: ReportRequest, schema: Schema, rowIndexingResult: PageInfo, longContents: List[TextContentWidth]) =
    RenderContext(
      request.adhocFields,
      request.groups,
      request.fields,
      schema,
      request.getDisplay,
      request.preview,
      request.tableProperties,
      request.timeZone,
      Format.Context(request.calendar),
      rowIndexingResult,
      request.drillDownPath,
      request.derivatives,
      longContents
    )

  /**
    * If document has field [[OriginalId]], replace '_id' field with it
    *
    * @param hasOriginalId if true, has [[OriginalId]]
    * @param doc           data row
    * @return handled data row
    */
  private def handleId(hasOriginalId: Boolean)(doc: Document) = {
    if (hasOriginalId) {
      doc.toMap.get(OriginalId) match {
        // The old _id is dropped first and then re-added with the OriginalId value, so the row
        // keeps a single _id and the original _id value is discarded.
        case Some(v) => doc.filterKeys(_ != Id).updated(Id, v)
        // A row without OriginalId passes through unchanged, even when the request says it has
        // one.
        case _       => doc // Do nothing
      }
    } else doc // Do nothing
  }
}

object ReportRenderer extends LoggingHelper2 {

  /**
    * Text content with its fields name and width
    *
    * @param fieldName text field's name
    * @param bson      text content
    * @param width     width of text
    */
  final case class TextContentWidth(fieldName: FieldName, bson: BsonValue, width: Dim)

  final case class RenderContext(adhocFields: List[AdhocField],
                                 groups: List[DimGroup],
                                 fields: List[DimField],
                                 schema: Schema,
                                 display: Display,
                                 preview: Preview,
                                 tableProperties: TableProperties,
                                 timeZone: String,
                                 formatCxt: Format.Context,
                                 pageInfo: PageInfo,
                                 drillDownPath: Path,
                                 derivatives: List[Derivative],
                                 longContents: List[TextContentWidth]) {

    /**
     * With duplicate names, the first matching adhoc field is returned.
     */
    def getAdhocField(fieldName: FieldName): Option[AdhocField] = adhocFields.find(_.name == fieldName)

    /**
     * Grouping columns plus field columns, so 2 groups and 3 fields give 5.
     */
    def totalColumns: Int = groups.length + fields.length

    /**
      * Check if current displaying mode
      *
      * @param display a [[Display]] value
      * @return true if current displaying mode
      */
    def isDisplay(display: Display): Boolean = this.display == display

    /**
      * Get cell properties of field
      *
      * @param idx index of field
      * @return if param is out of range, [[None]]; otherwise the field's cell properties wrapped in [[Some]]
      */
    def getFieldProp(idx: Int): Option[Json] = fields.lift(idx).map(_.cellProperties)

    /**
      * Get data type of field
      *
      * @param fieldName name of the field
      * @return If field belongs to the schema, return corresponding [[Type]]; otherwise
      *         if it is a derivative, return corresponding [[Type]]; otherwise
      *         [[Unknown]]
      */
    def getFieldType(fieldName: FieldName): Type = {
      val dtOpt1 = schema.fields.find(_.name == fieldName.value).map(_.dataType)
      val dtOpt2 = derivatives.find(_.name == fieldName.value).map(_.dataType)
      // When a name is in both the schema and the derivatives, the schema type wins. Both are
      // matched on fieldName.value.
      dtOpt1.getOrElse(dtOpt2.getOrElse(Unknown))
    }
  }

  //noinspection TypeAnnotation
  def buildReport(cxt: AdhocReportContext, schema: Schema) =
    new ReportRenderer(cxt, schema).buildReport()

  /**
    * Get [[ReportBuilder]] reference
    *
    * @param layoutType [[LayoutType]]
    * @return corresponding implementation of [[ReportBuilder]] if any
    */
  def getReportBuilder(layoutType: LayoutType): Option[ReportBuilder] =
    layoutType match {
      case AlignLeft => Some(AlignLeftReport)
      case Block     => Some(BlockReport)
      case DrillDown => Some(DrillDownReport)
      case Summary   => Some(SummaryReport)
      // Any other layout type has no builder and ends in an error result.
      case _         => None
    }
}
