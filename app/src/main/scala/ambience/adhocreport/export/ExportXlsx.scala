/*
 * Turns an export request into an XLSX download response. Requests with the DrillDown layout go to
 * DrillDownBuilder, which renders one report when there are no groups, or several reports sharing
 * a DrillDownLink otherwise. Every other layout takes the single-sheet path: load the schema,
 * render the report as a VNode from fetched documents, then pass that tree and the request
 * settings to a layout-specific sheet builder. A Left error becomes a bad-request response, and
 * success becomes the bytes with headers naming a file from the request plus ".xlsx".
 */
package ambience.adhocreport.`export`

import cats.data.EitherT
import monix.eval._

import com.alvator.arch.{DataBytes, LogMessage, MimeTypes}
import com.alvator.coredata.Data.Schema
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.vdom.VNode

import ambience.adhocreport.Model._
import ambience.adhocreport.`export`.ExportRoute.LeftErrT
import ambience.adhocreport.`export`.Util._
import ambience.adhocreport.`export`.xlsx.builder.alignleft.AlignLeftBuilder
import ambience.adhocreport.`export`.xlsx.builder.block.BlockBuilder
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder
import ambience.adhocreport.`export`.xlsx.builder.drilldown.{DrillDownBuilder, DrillDownLink}
import ambience.adhocreport.`export`.xlsx.builder.summary.SummaryBuilder
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext
import ambience.adhocreport.report.db.AdhocReportDB.fetchReportData
import ambience.adhocreport.report.render.ReportRenderer
import ambience.module.UserDB.User

object ExportXlsx {
  /**
   * Holds the layout, style, time zone, field and table settings copied from the request, plus the
   * schema, and reaches the sheet builders inside an XlsxContext.
   */
  final case class Context(
    layout:          LayoutType,
    styleInfo:       StyleInfo,
    zoneId:          String,
    groups:          List[DimGroup],
    fields:          List[DimField],
    adhocFields:     List[AdhocField],
    tableProperties: TableProperties,
    schema:          Schema
  )

  def apply(user: User, expRequest: ExportRequest): Task[GravityResponse] = {
    if (expRequest.reportRequest.layoutType == DrillDown)
      buildDrillDownXlsxReport(user, expRequest)
    else
      buildSingleSheetXlsxReport(user, expRequest)
  }

  def buildDrillDownXlsxReport(user: User, expRequest: ExportRequest): Task[GravityResponse] = {
    val isNoGroup = expRequest.reportRequest.groups.isEmpty

    // One link object is created for each export, but only the multi-report path receives it; the
    // no-group path never uses it.
    val dLink = new DrillDownLink()
    val buildResultT =
      if (isNoGroup)
        DrillDownBuilder.renderNoGroupReport(user, expRequest)
      else
        DrillDownBuilder.renderMultipleReports(user, expRequest, dLink)

    buildResultT
      .map {
        case Left(err) =>
          Gravity.BadRequestResponse(err.msg)
        case Right(dataBytes) =>
          val headers = Util.headers(getFileName(expRequest) + ".xlsx", MimeTypes.XLSX)
          val bytes   = DataBytes(dataBytes)
          GravityResponse(headers = headers, body = bytes)
      }
  }

  def buildSingleSheetXlsxReport(user: User, expRequest: ExportRequest): Task[GravityResponse] = {
    // EitherT chains the three steps so the first Left, such as a failed schema lookup, skips the
    // rest. The XLSX step itself is pure and is always wrapped as Right.
    val result = for {
      schema      <- EitherT(getSchema(user, expRequest))
      reportVNode <- EitherT(renderSingleSheetReport(user, schema, expRequest))
      xlsx        <- EitherT(Task[Either[LogMessage, DataBytes]](Right(buildXlsxBytes(reportVNode, expRequest, schema))))
    } yield xlsx

    result.value.map {
      case Left(err) =>
        Gravity.BadRequestResponse(err.msg)
      case Right(dataBytes) =>
        val headers = Util.headers(getFileName(expRequest) + ".xlsx", MimeTypes.XLSX)
        GravityResponse(headers = headers, body = dataBytes)
    }
  }

  def renderSingleSheetReport(
    user:    User,
    schema:  Schema,
    request: ExportRequest
  ): Task[Either[LogMessage, VNode]] = {
    val reportBuilder = ReportRenderer.getReportBuilder(request.reportRequest.layoutType)
    reportBuilder match {
      case None =>
        // A layout with no registered renderer gives a Left here, which buildSingleSheetXlsxReport
        // turns into a bad-request response.
        LeftErrT("Unable to get report builder")
      case Some(builder) =>
        val agg = builder.buildAggExport(
          request.reportRequest,
          request.reportRequest.exportType
        )

        // The aggregation's documents are collected into an in-memory list before the report tree
        // is built from them.
        val docsT = fetchReportData(request.cltnName, agg, user).toListL

        docsT.map { docs =>
          Right(
            builder
              .buildReport(
                docs,
                buildRenderContext(schema, request)
              )
          )
        }
    }
  }

  def buildXlsxBytes(
    reportVNode: VNode,
    expRequest:  ExportRequest,
    schema:      Schema
  ): DataBytes = {
    val xlsxCxt = buildXlsxContext(expRequest, schema, reportVNode, dLinkOpt = None)

    // Only AlignLeft, Block and Summary have sheet builders here, and any other layout falls
    // through to None.
    val reportBuilderOpt: Option[BaseBuilder] =
      if (expRequest.reportRequest.layoutType == AlignLeft)
        Some(new AlignLeftBuilder(xlsxCxt))
      else if (expRequest.reportRequest.layoutType == Block)
        Some(new BlockBuilder(xlsxCxt))
      else if (expRequest.reportRequest.layoutType == Summary)
        Some(new SummaryBuilder(xlsxCxt))
      else None

    reportBuilderOpt match {
      case Some(reportBuilder) =>
        DataBytes(reportBuilder.getReportBytes)
      case None =>
        // A layout with no builder yields an empty byte array, which the caller still wraps as
        // Right and sends as a normal download rather than an error.
        DataBytes(Array[Byte]())
    }
  }

  def buildXlsxContext(
    expRequest: ExportRequest,
    schema:     Schema,
    reportVNode: VNode,
    dLinkOpt:   Option[DrillDownLink]
  ): XlsxContext = {
    val cxt = Context(
      expRequest.reportRequest.layoutType,
      expRequest.styleInfo,
      expRequest.zoneId,
      expRequest.reportRequest.groups,
      expRequest.reportRequest.fields,
      expRequest.reportRequest.adhocFields,
      expRequest.reportRequest.tableProperties,
      schema
    )

    // The single-sheet path always passes None for dLinkOpt.
    XlsxContext(reportVNode, cxt, dLinkOpt)
  }
}
