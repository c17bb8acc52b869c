/*
 * Renders RML report templates into in-memory bytes. The request's mime type picks a pipeline and
 * file extension from Pipelines, and the template is fetched from RMLRepository and parsed.
 * Request parameters are set on matching report parameters, and the pipeline writes into a byte
 * buffer that becomes the Report. Direct rendering runs inside AuthWrapper.withUser, so repository
 * reads happen as that user. Queued rendering sends a BSON request to the system queue and decodes
 * the stored result. XlsxDataPipeline skips page layout and writes the first data source's records
 * as a workbook.
 */
package ambience
package rmlengine

import java.io.ByteArrayOutputStream

import ambience.api.{RMLEngine, Repository}
import ambience.api.ReportEngine._
import ambience.module.UserDB.User
import ambience.queue.{JobQueueStorage, SystemQueueManager}
import ambience.queue.QueueManager.JobException
import ambience.dsengine.datastore.XlsxDataStore
import ambience.rml.AuthWrapper
import com.alvator.arch.{ARM, DataBytes, Elixir, LoggingHelper2, MimeType, MimeTypes, Path}
import com.alvator.data2.{DataSourceManager, DefaultPushContext}
import com.alvator.report2.engine.{AbstractPipeline, CSVPipeline, HTMLPipeline, HTMLZipPipeline, ImagePipeline, LogicalRendererEngine,
  PCLPipeline, PDFPipeline, PPTXPipeline, PageListener, Pipeline, PostScriptPipeline, RMLSource, Result => PipelineResult, SVGPipeline, Source,
  StreamedResult, XHTMLPipeline, XHTMLZipPipeline, XMLPipeline}
import com.alvator.report2.engine.pl.LogicalReportPageListener
import com.alvator.report2.logical.{DataHolder, SectionedRenderContainer}
import com.alvator.report2.physical.odf.OdfPipeline
import com.alvator.report2.raw.RMLSAXUtil
import com.alvator.repository.RMLRepository
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The platform's RML engine over the report engine (com.alvator.report2): the template is read from the
 * RMLRepository as the user, its parameters set from the request, and it is rendered by the
 * pipeline of the requested mime type. `queueReport` renders through the system queue (job type
 * "rml", run by RMLJobRunner).
 */
class AmbienceRMLEngine(queue: SystemQueueManager) extends RMLEngine with LoggingHelper2 {
  import AmbienceRMLEngine._

  def renderReport(user: User, request: Request): Task[Result] =
    // Task defers the render until run. Any exception thrown while rendering is logged and becomes
    // Left(Error) carrying its message, so callers get a value, not a failed task.
    Task(AuthWrapper.withUser(user)(render(request))).onErrorHandle { ex =>
      log.error(s"Rendering ${request.path} failed: $ex", ex)
      Left(Error(s"Rendering ${request.path} failed: ${ex.getMessage}"))
    }

  def queueReport(user: User, request: Request): Task[Result] =
    // Only a JobException is turned into Left(Error). Any other failure, from the queue or from
    // decoding the result, leaves the task failed.
    queue.run(requestToBson(user, request)).flatMap(JobQueueStorage.reportFromBson).onErrorRecover {
      case ex: JobException => Left(Error(ex.getMessage))
    }

  def getAvailableReports(user: User): Observable[TemplatePath] =
    // Observable.eval postpones the Repository lookup until subscription, then emits each "rml"
    // file path as a TemplatePath.
    Observable.eval(Elixir.get[Repository]).flatMap(_.getByExtensionO(user, "rml")).map(p => TemplatePath(p.toString))

  /**
   * The mime type is checked before the file, so an unsupported type is reported even when the
   * template is also missing.
   */
  private def render(request: Request): Result =
    (Pipelines.get(request.mimeType.value), Elixir.get[RMLRepository].getFile(request.path.value)) match {
      case (None, _) => Left(Error(s"Unsupported mime type ${request.mimeType.value}"))
      case (_, None) => Left(Error(s"Report not found: ${request.path.value}"))
      case (Some((ext, pipeline)), Some(file)) =>
        // ARM closes the template's input stream once the RML has been read.
        val report = ARM.run(arm => RMLSAXUtil.readRML(arm.manage(file.getInputStream)))
        // Only a JSON object of parameters is applied; any other JSON shape sets nothing. A string
        // value is set as its text, anything else as compact JSON (5 gives "5"). Keys with no
        // matching report parameter are skipped, because getParameter's null becomes None.
        request.params.asObject.foreach(_.toList.foreach { case (key, value) =>
          Option(report.getParameter(key)).foreach(_.setValue(value.asString.getOrElse(value.noSpaces)))
        })
        // The whole rendered output is held in memory before it is returned.
        val out = new ByteArrayOutputStream
        // The factory gives a new pipeline instance for every render.
        pipeline().process(new RMLSource(report, Elixir.get[DataSourceManager]), new StreamedResult(out, request.mimeType))
        // The download name is the template's file name with the pipeline's extension from
        // Pipelines.
        val filename = Path(request.path.value).withExtension(ext).name
        // The reported length is the byte count actually written by the pipeline.
        Right(Report(Metadata(filename, out.size.toLong, request.mimeType), DataBytes(out.toByteArray)))
    }
}

/**
 * Keys are mime-type strings. Values pair the output extension with a factory, so no pipeline
 * instance is shared between renders.
 */
object AmbienceRMLEngine {
  /** The pipeline, and the file extension, of each mime type rendered. */
  val Pipelines: Map[String, (String, () => Pipeline)] = Map(
    MimeTypes.PDF.value        -> (".pdf", () => new PDFPipeline),
    MimeTypes.HTML.value       -> (".html", () => new HTMLPipeline),
    MimeTypes.HTML_ZIP.value   -> (".zip", () => new HTMLZipPipeline),
    MimeTypes.XHTML.value      -> (".xhtml", () => new XHTMLPipeline),
    MimeTypes.XHTML_ZIP.value  -> (".zip", () => new XHTMLZipPipeline),
    MimeTypes.CSV.value        -> (".csv", () => new CSVPipeline),
    MimeTypes.XML.value        -> (".xml", () => new XMLPipeline),
    MimeTypes.ODS.value        -> (".ods", () => new OdfPipeline),
    MimeTypes.POSTSCRIPT.value -> (".ps", () => new PostScriptPipeline),
    MimeTypes.PCL.value        -> (".pcl", () => new PCLPipeline),
    MimeTypes.PNG.value        -> (".png", () => { val p = new ImagePipeline; p.setMIMEType(MimeTypes.PNG); p }),
    "image/svg+xml"            -> (".svg.zip", () => new SVGPipeline),
    MimeTypes.XLSX.value       -> (".xlsx", () => new XlsxDataPipeline),
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> (".pptx", () => new PPTXPipeline)
  )

  /**
   * XLSX: no page layout but the report's data as a workbook (XlsxDataStore, a header row then the records): the
   * records of the report's first data source, pushed as the report's sections push them.
   */
  class XlsxDataPipeline extends AbstractPipeline {
    /**
     * process below is overridden and does not call these two itself.
     */
    def getLogicalRendererEngine(source: Source): LogicalRendererEngine = null
    def getPageListener(result: PipelineResult): PageListener = null
    /**
     * Writes rows straight to the result's output stream instead of laying out pages.
     */
    override def process(source: Source, result: PipelineResult): Unit = {
      // the render stack (and container) a render has, where the data source's parameters are read
      val container = new SectionedRenderContainer(new LogicalRendererEngine.Request(this, source, result, new LogicalReportPageListener))
      // The finally disposes the container whether or not the push succeeds.
      try {
        // Only the report's first data source is read. With none, get(0) throws, and the container
        // is still disposed.
        val holder  = new DataHolder(source.getRawReport.getDataSourceList.get(0))
        val context = new DefaultPushContext
        // The data source's properties become the push context's parameters, so the source sees
        // them when pushing.
        context.setParameters(holder.getProperties)
        val store = new XlsxDataStore(result.getOutputStream)
        store.setContext(context)
        // The store writes a header row first, then one row per record.
        store.setFirstRowHeader(true)
        holder.getIDataSource.pushTo(context, store)
      } finally container.dispose()
    }
  }

  /** The queue request RMLJobRunner reads. */
  def requestToBson(user: User, request: Request): Document = Document(
    "jobType"       -> BsonString("rml"),
    "user"          -> BsonString(user.id),
    "path"          -> BsonString(request.path.value),
    "mimeType"      -> BsonString(request.mimeType.value),
    "parameters"    -> BsonString(request.params.noSpaces),
    "renderDetails" -> org.bson.BsonDocument.parse(request.renderDetails.asObject.fold("{}")(o => Json.fromJsonObject(o).noSpaces)))
}
