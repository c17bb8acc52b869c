/*
 * Saves a two-column layout with one "person" band through LayoutManagementModule's layoutManager
 * and loads it back. It then runs the ETL steps with run from IOTestSupport: layout.Render fills
 * the layout from the records whose band matches, and each render step turns the filled document
 * into bytes with a mimeType. A second test serves an image on a local HTTP server and checks that
 * rendering never requested it. A third runs a demo main and checks the new PDF it leaves in the
 * temp directory.
 */
package ambience.layout

import java.io.{ByteArrayInputStream, File}

import scala.concurrent.duration._

import ambience.Main
import ambience.etl.EtlTestSupport
import ambience.etl.IOTestSupport._
import io.circe.Json
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/** A banded layout saved and loaded by the layout module, filled by layout.Render and rendered by each render step. */
class LayoutsTest extends munit.FunSuite {
  import EtlTestSupport.user

  private val Names = List("Ann Archer", "Bob Baker")

  /**
   * Each cell uses x for its first two header ids and 1 for its last two, with a default
   * CellStyle.
   */
  private def cell(id: String, x: Long, json: Json) =
    Cell(id, HeaderId(x), HeaderId(x), HeaderId(1), HeaderId(1), CellContent(json, CellStyle()))

  /**
   * c1 is a fixed "Name:" label in column 1, and c2 shows the record's NAME field in column 2.
   */
  private val layout = Layout(
    colHeader = Header(3, Vector(HeaderItem(1, Length(500)), HeaderItem(2, Length(500)))),
    bands = Vector(Band(name = "person", cells = Vector(
      cell("c1", 1, Json.obj("cellType" -> "basic.label".asJson, "text" -> "Name:".asJson)),
      cell("c2", 2, Json.obj("cellType" -> "basic.field".asJson, "field" -> "NAME".asJson, "format" -> "".asJson))))))

  private def pdfText(bytes: Array[Byte]): String = {
    val doc = Loader.loadPDF(bytes)
    // The document is closed even if text extraction throws.
    try new PDFTextStripper().getText(doc) finally doc.close()
  }

  /**
   * .get throws if a rendered document has no binary "bytes" field.
   */
  private def bytes(d: Document) = d.get[BsonBinary]("bytes").get.getData
  private def mimeType(d: Document) = d.get[BsonString]("mimeType").map(_.getValue)

  test("a saved layout is loaded, filled from records by band and rendered as HTML, PDF, direct PDF, XLSX and by choice") {
    start(Map.empty)
    val module = Main.build(classOf[LayoutManagementModule])
    // The blank layout file gets the layout added, and a Left result fails the test with its
    // message.
    val saved = module.layoutManager.save(user, module.blankLayoutFile(user, LayoutManagementModule.LayoutName("people"))
      .mapObject(_.add("layout", layout.asJson))).runSyncUnsafe(10.seconds).fold(m => fail(m.toString), identity)
    val id = saved.hcursor.get[String]("_id").fold(e => fail(s"$e: $saved"), identity)
    val loaded = module.layoutManager.get(user, id).runSyncUnsafe(10.seconds).getOrElse(fail("not loaded"))
    assertEquals(loaded.hcursor.downField("layout").as[Layout].map(_.bands.head.cells.size), Right(2))

    // Worked case: two "person" records and one "other" record go in, and exactly one filled
    // document comes out. The HTML must not show the "other" record's name.
    val filled = run("layout.Render" -> obj("layoutName" -> str("people")))(
      Names.map(n => Document("band" -> "person", "NAME" -> n)) :+ Document("band" -> "other", "NAME" -> "Nobody")*)
    assertEquals(filled.size, 1)

    val html = run("layout.RenderHTML" -> obj())(filled*).head
    assertEquals(mimeType(html), Some("text/html"))
    Names.foreach(n => assert(new String(bytes(html), "UTF-8").contains(n)))
    assert(!new String(bytes(html), "UTF-8").contains("Nobody"))

    for (step <- List("layout.RenderPDF", "layout.RenderDirectPDF")) {
      val pdf = run(step -> obj())(filled*).head
      assertEquals(mimeType(pdf), Some("application/pdf"))
      // Whitespace runs are collapsed because extracted PDF text can break lines and spaces
      // differently from the layout.
      val text = pdfText(bytes(pdf)).replaceAll("\\s+", " ")
      (Names :+ "Name:").foreach(n => assert(text.contains(n), s"$step: $text"))
    }

    val xlsx = run("layout.RenderXLSX" -> obj())(filled*).head
    val wb = new XSSFWorkbook(new ByteArrayInputStream(bytes(xlsx)))
    val texts = wb.getSheetAt(0).asScala.flatMap(_.asScala).map(_.toString).toList
    Names.foreach(n => assert(texts.contains(n), texts.toString))

    // mimeTypeField names the record field, "want", whose value picks the output type; each filled
    // document asks for XLSX.
    val chosen = run("layout.RenderChoice" -> obj("mimeTypeField" -> str("want")))(
      filled.map(_.updated("want", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))*).head
    assertEquals(mimeType(chosen), Some("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
  }

  test("an image cell is not fetched from a host on this machine") {
    start(Map.empty)
    val hits = new java.util.concurrent.atomic.AtomicInteger
    // Port 0 lets the system pick a free port, and hits counts every request for the image.
    val server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/logo.png", ex => { hits.incrementAndGet(); ex.sendResponseHeaders(200, 3); ex.getResponseBody.write(Array[Byte](1, 2, 3)); ex.close() })
    server.start()
    try {
      val url = s"http://127.0.0.1:${server.getAddress.getPort}/logo.png"
      val logo = layout.copy(bands = Vector(Band(name = "logo", cells = Vector(cell("i1", 1, Json.obj("cellType" -> "basic.image".asJson, "url" -> url.asJson))))))
      val module = Main.build(classOf[LayoutManagementModule])
      module.layoutManager.save(user, module.blankLayoutFile(user, LayoutManagementModule.LayoutName("logo"))
        .mapObject(_.add("layout", logo.asJson))).runSyncUnsafe(10.seconds).fold(m => fail(m.toString), identity)
      val filled = run("layout.Render" -> obj("layoutName" -> str("logo")))(Document("band" -> "logo"))
      assertEquals(filled.size, 1)
      // No request reached the local server, though rendering still produced one document.
      assertEquals(hits.get, 0)
    } finally server.stop(0)
  }

  test("UseCase_OpenHtmlToPdf writes a PDF of several pages") {
    val tmp = new File(System.getProperty("java.io.tmpdir"))
    // A def, so each call lists the directory again. The files present before and after main are
    // compared by name.
    def pdfs = tmp.listFiles.filter(f => f.getName.startsWith("text-ohtp-") && f.getName.endsWith(".pdf")).toSet
    val before = pdfs
    ambience.layout.demo.UseCase_OpenHtmlToPdf.main(Array.empty)
    val written = (pdfs -- before).toList
    // Exactly one new matching PDF is expected.
    assertEquals(written.size, 1)
    val doc = Loader.loadPDF(written.head)
    try {
      assert(doc.getNumberOfPages >= 2, doc.getNumberOfPages.toString)
      assert(new PDFTextStripper().getText(doc).contains("You are on 1 of"))
    } finally doc.close()
  }
}
