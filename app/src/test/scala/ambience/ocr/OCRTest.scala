/*
 * Starts the program with the OCR module and one host, "scans". The host's settings go into a
 * temporary HOCON file passed as config.file, next to an in-memory binary store and a second
 * MongoDB database for workflow instances. The tests open the OCR page and its launcher, load a
 * claim instance's group into OCR, and upload PNG and PDF scans. They also crop a selection that
 * run-tesseract reads, and load a group whose field labels are translated through an i18n
 * category. loadClaim seeds the workflow and instance documents and posts the load. Each test
 * loads its own instance id before uploading to it, so the tests' OCR states stay apart.
 */
package ambience.ocr

import java.awt.{Color, Font}
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.file.Files
import javax.imageio.ImageIO

import scala.concurrent.duration._

import ambience.{SignedInPlatform, TestPlatform}
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

/** The OCR module in the running program, with one enabled host, opened by a signed-in user. */
class OCRTest extends munit.FunSuite {
  // the page templates (ocr/_index.html) as the web root
  val webRoot = TestPlatform.sourceMain.resolve("web")

  // the host's settings as an installation writes them (HOCON, typed values); OCR by bin/run-tesseract
  val settings = Files.createTempFile("ocr", ".conf")
  // The working-directory is the web root's parent, which is the source folder holding
  // bin/run-tesseract. tesseractArgs --psm 7 has Tesseract treat the crop as a single text line.
  Files.writeString(settings, s"""ambience.ocr.hosts.scans { enabled = true, class = "ambience.ocr.host.DefaultHost", path = "scans", title = "Scanned Forms",
    canUpload = true, canEdit = true, ocr { store = "mem", working-directory = "${webRoot.getParent}", tesseractArgs = "--psm 7" } }""")

  /**
   * Besides the module settings, these keys connect the workflow database name wfdb to the wfdata
   * database on the test MongoDB. They also define the mem store location that the host's store =
   * "mem" names.
   */
  val platform = new SignedInPlatform(List(classOf[OCRModule]), List("mod-ocr", "mod-ocr-upload", "mod-ocr-edit", "mod-i18n"), Map(
    "config.file"          -> settings.toString,
    "ambience.web.root"    -> webRoot.toString,
    "ambience.ocr.enabled" -> "true",
    // the database the workflow instances live in, by connection-pool name
    "elixir.data.mongodb.test.connectionString" -> s"mongodb://127.0.0.1:${TestPlatform.mongoPort}",
    "elixir.data.mongodb.test.database.wfdb"    -> "wfdata",
    "ambience.binary-store.locations.mem.class" -> "ambience.etl.MemoryLocation"))
  import platform._

  test("the OCR page opens for a workflow instance's group, and its launcher starts the OCR frame on that item") {
    // Each value is URL-encoded and the pairs are joined with &, giving the query string the page
    // needs.
    val params = Map("form" -> "claim", "workflow" -> "wf-1", "instanceId" -> "inst-1", "group" -> "receipts", "formTitle" -> "Claim")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val page = get(s"/ocr/scans/index.html?$params")
    assertEquals(page.statusCode, 200, page.body)
    assert(page.body.contains("<title>Scanned Forms</title>"), page.body)
    // The launcher's path is taken from the page's script tag rather than fixed, then fetched
    // under the host path.
    val launcher = "src=\"([^\"]+/elx-launcher.js)\"".r.findFirstMatchIn(page.body).get.group(1)
    val js = get(s"/ocr/scans/$launcher")
    assertEquals(js.statusCode, 200, js.body)
    // The launcher must hand the url parameters on to OCRFrameLoader as the item's JSON.
    assert(js.body.contains("new OCRFrameLoader(\"\", 0, [{\"form\":\"claim\",\"workflow\":\"wf-1\",\"instanceId\":\"inst-1\""), js.body)
  }

  test("a host that is not configured is not found, and the page needs its url parameters") {
    assertEquals(get("/ocr/other/index.html").statusCode, 404)
    // Leaving out workflow, instanceId and group gives 404, the same as an unknown host.
    assertEquals(get("/ocr/scans/index.html?form=claim").statusCode, 404)
  }

  /** A claim instance as the workflow part stores it (its workflow names the database and collection), loaded into OCR. */
  def loadClaim(instanceId: String, label: String = "Amount", i18nCategory: String = "") = {
    val mongo = Elixir.get[MongoDB]
    def cltn(db: String, name: String) = new RichMongoCollection(mongo.mongoClient.getDatabase(db).getCollection[Document](name))
    // The Workflows document maps wf-2 to database wfdb and collection Claims. Every later call
    // fails on the duplicate _id, and onErrorHandle discards that error so each test can call
    // loadClaim.
    cltn(mongo.database.name, "Workflows").insertOneT(Document("""{"_id": "wf-2", "database": "wfdb", "collection": "Claims"}"""))
      .onErrorHandle(_ => ()).runSyncUnsafe(10.seconds)
    // The receipts group holds the amount value and the OCR field definitions. label and
    // i18nCategory are parameters only so the translation test can set them.
    cltn("wfdata", "Claims").insertOneT(Document(s"""{"_id": "$instanceId", "elxPrivate": {}, "elxPublic": {"title": "Claim", "i18nCategory": "$i18nCategory",
      "receipts": {"amount": "12.50", "ocr": {"fields": [{"id": "amount", "label": "$label", "type": "decimal"}]}}}}"""))
      .runSyncUnsafe(10.seconds)
    post("/ocr/scans/load", parse(s"""{"form": "claim", "workflow": "wf-2", "instanceId": "$instanceId", "group": "receipts",
      "groupLabel": "Receipts", "formTitle": "Claim", "field": "amount"}""").toOption.get)
  }

  test("loading a workflow instance's group builds its OCR state from the group's fields, and keeps it for the next load") {
    // Starting the platform first makes Elixir.get[MongoDB] in loadClaim answer.
    started
    val loaded = loadClaim("inst-2")
    assertEquals(loaded.statusCode, 200, loaded.body)
    val body = json(loaded)
    // fvMap gives the group's values by field id, here amount -> "12.50".
    assertEquals(body.hcursor.downField("fvMap").get[String]("amount"), Right("12.50"))
    assertEquals(body.hcursor.downField("state").downField("fields").downArray.get[String]("id"), Right("amount"))
    // With an empty i18nCategory the state's language is "en".
    assertEquals(body.hcursor.downField("state").get[String]("i18nLanguage"), Right("en"))
    val again = post("/ocr/scans/load", parse("""{"form": "claim", "workflow": "wf-2", "instanceId": "inst-2", "group": "receipts",
      "groupLabel": "Receipts", "formTitle": "Claim", "field": "amount"}""").toOption.get)
    // The second load answers with a state whose _id is the instance id, the state kept from the
    // first load.
    assertEquals(json(again).hcursor.downField("state").get[String]("_id"), Right("inst-2"))
  }

  test("a scan uploaded to a loaded group is listed with its page image, which is then served") {
    started
    assertEquals(loadClaim("inst-3").statusCode, 200)
    val scan = OCRRunnerTest.png("4711")
    val b    = "----ocr-test-boundary"
    // The PNG bytes sit between UTF-8 part headers, so the body is joined as byte arrays rather
    // than built as a string.
    val body = s"--$b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\ninst-3\r\n".getBytes("UTF-8") ++
      s"--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scan.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8") ++
      scan ++ s"\r\n--$b--\r\n".getBytes("UTF-8")
    val uploaded = send(request("/ocr/scans/upload/add").header("Content-Type", s"multipart/form-data; boundary=$b")
      .POST(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body)))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val upload = json(uploaded).hcursor.downField("uploads").downArray
    assertEquals(upload.get[String]("name"), Right("scan.png"))
    // The first page image of the first upload is fetched again by its id.
    val imageId = upload.downField("imageInfoList").downArray.get[String]("id").toOption.get
    val image = send(request(s"/ocr/scans/image/$imageId").GET())
    assertEquals(image.statusCode, 200)
  }

  /** The upload's id and the image id of each of its pages, as the upload answers. */
  def upload(instanceId: String, filename: String, bytes: Array[Byte]): (String, List[String]) = {
    val uploaded = postForm("/ocr/scans/upload/add", List("id" -> instanceId), filename -> bytes)
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val up = json(uploaded).hcursor.downField("uploads").downArray
    (up.get[String]("uuid").toOption.get, up.downField("imageInfoList").as[List[Json]].toOption.get.map(_.hcursor.get[String]("id").toOption.get))
  }

  test("an OCR crop of an uploaded scan cuts out the selection, which run-tesseract reads") {
    started
    assertEquals(loadClaim("inst-4").statusCode, 200)
    // two numbers, one in each half of the scan
    val img = new BufferedImage(720, 200, BufferedImage.TYPE_INT_RGB)
    val g   = img.createGraphics()
    g.setColor(Color.WHITE); g.fillRect(0, 0, 720, 200)
    g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56))
    g.drawString("4711", 30, 72); g.drawString("9052", 390, 172)
    val out = new ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    // The pattern expects exactly one image id for a one-page PNG; any other count throws a
    // MatchError.
    val (uploadId, List(imageId)) = upload("inst-4", "scan.png", out.toByteArray)
    def crop(x: Int, y: Int) = post("/ocr/scans/crop/ocr", parse(s"""{"id": "inst-4", "fieldId": "amount", "croppedInfoOpt": {"uploadId": "$uploadId",
      "imageId": "$imageId", "pageIdx": 0, "selection": {"x": $x, "y": $y, "width": 300, "height": 100}}}""").toOption.get)
    // The 300 by 100 selection at (380, 100) spans x 380–680 and y 100–200. That covers "9052",
    // drawn at x 390 with baseline 172, and misses "4711", so the read must be 9052.
    val read = crop(380, 100)
    assertEquals(read.statusCode, 200, read.body)
    assertEquals(json(read).hcursor.downField("result").get[String]("ocrString"), Right("9052"))
    // a selection beyond the image gives no crop, and nothing is read
    assertEquals(crop(600, 100).statusCode, 400)
  }

  test("a PDF uploaded to a loaded group is rendered to a PNG image per page, and its metadata gives its page count") {
    started
    assertEquals(loadClaim("inst-5").statusCode, 200)
    val pdf = new PDDocument()
    // Two blank pages are enough, since only the page count and the image format are checked.
    pdf.addPage(new PDPage()); pdf.addPage(new PDPage())
    val out = new ByteArrayOutputStream()
    pdf.save(out); pdf.close()
    val (_, imageIds) = upload("inst-5", "scan.pdf", out.toByteArray)
    assertEquals(imageIds.size, 2)
    val page = getBytes(s"/ocr/scans/image/${imageIds(1)}")
    assertEquals(page.statusCode, 200)
    // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG", right after the signature's first
    // byte.
    assertEquals(new String(page.body.slice(1, 4), "US-ASCII"), "PNG")
    val doc = Util.docToJson(Util.buildDocument("scan.pdf", "application/pdf", out.toByteArray)).toOption.get
    // Builds a document from the same PDF and runs the getPDFMetadata ETL step directly, expecting
    // one record with pageCount 2.
    val metadata = ETLRunner.run(ETLRunner.Context("pages", user, doc), ETLRunner.getPDFMetadata()).runSyncUnsafe(30.seconds)
    assertEquals(metadata.map(_.map(_.get[org.bson.BsonInt32]("pageCount").map(_.intValue))), Right(List(Some(2))))
  }

  test("a one-page PDF uploaded to a loaded group gives one page image") {
    started
    assertEquals(loadClaim("inst-7").statusCode, 200)
    val pdf = new PDDocument()
    pdf.addPage(new PDPage())
    val out = new ByteArrayOutputStream()
    pdf.save(out); pdf.close()
    // The second element of upload's result is the list of page image ids.
    assertEquals(upload("inst-7", "letter.pdf", out.toByteArray)._2.size, 1)
  }

  test("a group whose instance names an i18n category is loaded with its field labels translated") {
    started
    // Creates the claims category through the i18n module, reads its generated _id from the I18N
    // collection, then adds the amount.label property with master text "Amount".
    assertEquals(post("/i18n/add", Json.obj("name" -> Json.fromString("claims"))).statusCode, 200)
    val categoryId = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection[Document]("I18N"))
      .findO(Filters.eq("name", "claims")).firstL.runSyncUnsafe(10.seconds).get[BsonString]("_id").get.getValue
    assertEquals(post("/i18n-editor/add-property", Json.obj("id" -> Json.fromString(categoryId), "name" -> Json.fromString("amount.label"),
      "master" -> Json.fromString("Amount"))).statusCode, 200)
    val loaded = loadClaim("inst-6", label = "amount.label", i18nCategory = "claims")
    assertEquals(loaded.statusCode, 200, loaded.body)
    // The field's label key amount.label comes back replaced by the master text "Amount".
    assertEquals(json(loaded).hcursor.downField("state").downField("fields").downArray.get[String]("label"), Right("Amount"))
  }
}
