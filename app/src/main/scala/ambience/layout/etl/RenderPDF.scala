/*
 * Turns each ETL record that carries a layout into a PDF. The builder wraps run, which applies
 * buildDocument to every record in stream order. buildDocument parses the record's layout and
 * renders it to HTML with RenderHTML. It then re-serialises that HTML as XML through Jsoup and
 * passes it to openhtmltopdf, which writes the PDF into memory. The record is returned with the
 * PDF bytes and a PDF mime type, and a layout that fails to parse is reported through the context
 * instead.
 */
package ambience
package layout
package etl

import ambience.layout.{Layout => Lay}
import ambience.etl._
import com.alvator.arch.LogMessage
import com.alvator.arch.MimeTypes
import com.alvator.arch.LoggingHelper2
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import com.openhtmltopdf.util.XRLog
import com.openhtmltopdf.slf4j.Slf4jLogger
import java.io.ByteArrayOutputStream
import org.bson.{BsonBinary, BsonString}
import monix.eval.Task
import monix.reactive.Observable

object RenderPDF extends Builder with LoggingHelper2 {
  val stepType = ETLStepType("layout.RenderPDF")
  //--------------------------------------------------------------------------------------------------------------------

  XRLog.setLoggingEnabled(true)
  // Runs once, when the object is first initialised, and routes openhtmltopdf's logging through
  // SLF4J.
  XRLog.setLoggerImpl(new Slf4jLogger)

  //--------------------------------------------------------------------------------------------------------------------

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(from => run(cxt)(from))

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval(doc => RenderPDF.buildDocument(cxt)(doc))

  //--------------------------------------------------------------------------------------------------------------------

  def buildDocument(cxt: Builder.Context)(doc: ETLRecord): Task[ETLRecord] =
    LayoutCategory.loadLayout(doc) match {
      case Right(layout) => Task.now(buildDocument(cxt, doc, layout))
      // A layout that cannot be parsed is not rendered; its error text is passed to cxt.logRecord
      // along with the record.
      case Left(err)     => cxt.logRecord(doc, LogMessage.Error(s"Can't parse layout: $err"))
    }

  //--------------------------------------------------------------------------------------------------------------------

  def buildDocument(cxt: Builder.Context, doc: ETLRecord, layout: Lay): ETLRecord = {
    val renderer = new RenderHTML(layout)
    val baos     = new ByteArrayOutputStream
    val builder  = new PdfRendererBuilder

    builder.useFastMode()

    // The replacements only match bare lowercase tags, so an s tag that has attributes is left
    // unchanged.
    val html = toXhtml(CellUtil.safeHtml(renderer.htmlString.toString))
      .replaceAll("<s>", "<del>")
      .replaceAll("</s>", "</del>")

    log.info(s"html=${html.take(100)}")
    // "/" serves as the base URI for resolving relative resource references.
    builder.withHtmlContent(html, "/")

    // The output stream must be set before run(), and the whole PDF is held in memory.
    builder.toStream(baos)
    builder.run()

    doc.updated("bytes" -> new BsonBinary(baos.toByteArray), "mimeType" -> new BsonString(MimeTypes.PDF.value))
  }

  import org.jsoup.Jsoup

  def toXhtml(html: String): String = {
    val doc = Jsoup.parse(html)

    // XML syntax makes void elements self-closing, so `<br>` becomes `<br />`.
    doc.outputSettings.syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml)
    doc.toString
  }
}
