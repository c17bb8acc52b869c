/*
 * Renders the people report set up by ReportTestSupport through RMLEngine.queueReport and checks
 * each format with a reader for it: PDF text with PdfReader, PNG with ImageIO and SVG through a
 * zip stream. queue blocks for up to 60 seconds and returns the Result. Its Left holds an error
 * message and its Right holds the rendered bytes and their metadata. beforeAll evaluates
 * ReportTestSupport.ready, so the report, its data source and the CSV are all in place before any
 * test.
 */
package ambience.rmlengine

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO

import scala.concurrent.duration._

import ambience.api.RMLEngine
import ambience.api.ReportEngine._
import ambience.etl.EtlTestSupport.user
import com.alvator.arch.{Elixir, MimeType, MimeTypes}
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

import ReportTestSupport._

/** Reports rendered by the program's RMLEngine, through the system queue. */
class ReportJobsTest extends munit.FunSuite {

  override def beforeAll(): Unit = ready

  /**
   * params defaults to an empty JSON object. The Request's last argument is an empty object in
   * every call here.
   */
  private def queue(path: String, mimeType: MimeType, params: Json = Json.obj()): Result =
    Elixir.get[RMLEngine].queueReport(user, Request(TemplatePath(path), mimeType, params, Json.obj())).runSyncUnsafe(60.seconds)

  test("a queued report job renders the repository's report as PDF with the request's parameter") {
    val report = queue("/people.rml", MimeTypes.PDF, Json.obj("title" -> Json.fromString("Staff"))).fold(e => fail(e.value), identity)
    assertEquals((report.metadata.filename, report.metadata.mimeType), ("people.pdf", MimeTypes.PDF))
    val reader = new PdfReader(report.bytes.bytes)
    // Pages are numbered from 1 to getNumberOfPages, and each page's text is joined with newlines
    // so the checks see the whole document. "Title: Staff" appears only if the request's title
    // replaced the ${title} placeholder in the page header.
    val s = (1 to reader.getNumberOfPages).map(new PdfTextExtractor(reader).getTextFromPage(_)).mkString("\n")
    assert(s.contains("Title: Staff"), s)
    Names.foreach(n => assert(s.contains(n), s))
  }

  test("a queued report job renders PNG (an image of the first page) and SVG (a zip of SVG pages)") {
    val png = queue("/people.rml", MimeTypes.PNG).fold(e => fail(e.value), identity)
    assertEquals((png.metadata.filename, png.metadata.mimeType), ("people.png", MimeTypes.PNG))
    assert(ImageIO.read(new ByteArrayInputStream(png.bytes.bytes)) != null)
    val svg = queue("/people.rml", MimeType("image/svg+xml")).fold(e => fail(e.value), identity)
    // SVG comes back as one file per page inside a zip, so the filename ends in .svg.zip and the
    // first entry is page1.svg.
    assertEquals(svg.metadata.filename, "people.svg.zip")
    val zip = new ZipInputStream(new ByteArrayInputStream(svg.bytes.bytes))
    assertEquals(zip.getNextEntry.getName, "page1.svg")
    val page = text(zip.readAllBytes())
    assert(page.contains("<svg") && Names.forall(page.contains), page.take(2000))
  }

  test("a job for a missing report, or an unrendered mime type, answers with an error") {
    // Only the message text of each Left is compared: one error for a report path that is not in
    // the repository, and one for JPEG, a mime type the engine refuses.
    assertEquals(queue("/missing.rml", MimeTypes.PDF).left.map(_.value), Left("Report not found: /missing.rml"))
    assertEquals(queue("/people.rml", MimeTypes.JPEG).left.map(_.value), Left("Unsupported mime type image/jpeg"))
  }
}
